/*
 * Builds a drill-down location picker on one ArrayAdapter over mAddressList. onCreate reads the
 * previous pick and the country from the arguments. setContentView wires the list and then calls
 * CountryContentProvider.initData, whose callback fills the list once loading succeeds. A click
 * goes by the row's type: it either replaces this fragment with a finer list, passing the country
 * and the previous pick along, or builds a MatchCountryProvinceInfo for the host. The same
 * provider checks decide which rows show an arrow and which clicks open another list.
 */
package cn.com.broadlink.econtrol.plus.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.family.CountrySelectActivity;
import cn.com.broadlink.econtrol.plus.mvp.data.CountryInfo;
import cn.com.broadlink.econtrol.plus.mvp.data.MatchCountryProvinceInfo;
import cn.com.broadlink.econtrol.plus.mvp.data.ProvincesInfo;
import cn.com.broadlink.econtrol.plus.mvp.itfs.OnCountryDataDownLoadListener;
import cn.com.broadlink.econtrol.plus.mvp.presenter.CountryContentProvider;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the countries, or the provinces of the country passed as "INTENT_OBJECT". A row with a
 * finer list opens it (provinces in another CountrySelectFragment, cities in CitySelectFragment);
 * any other row is the pick and goes to the host, which must be a CountrySelectActivity.
 * "INTENT_VALUE" is the location picked before, labelled in the list.
 */
public class CountrySelectFragment extends BaseFragment {

    private TextView                 mTitleView;

    private ListView                 mListView;

    private AddressAdapter           mAddressAdapter;

    /**
     * Row names: countries, or the provinces of mCountryInfo.
     */
    private List<Object>             mAddressList = new ArrayList<Object>();

    private CountryInfo              mCountryInfo;

    private MatchCountryProvinceInfo mMatchCountryProvinceInfo;

    private CountryContentProvider   mCountryContentProvider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The top list has no arguments, so mCountryInfo stays null and countries are shown.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mMatchCountryProvinceInfo = (MatchCountryProvinceInfo) bundle.getParcelable("INTENT_VALUE");
            mCountryInfo = (CountryInfo) bundle.getParcelable("INTENT_OBJECT");
        }
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.province_selsect_layout, container, false);
        mCountryContentProvider = CountryContentProvider.getInstance(getActivity());
        mListView = (ListView) view.findViewById(R.id.listview);
        mTitleView = (TextView) view.findViewById(R.id.tv_title);
        // Title: the default locate title for the country list, or the country's name for a
        // province list.
        mTitleView.setText(mCountryInfo == null ? getString(R.string.str_locate_title) : mCountryInfo.getCountry());
        // The adapter wraps mAddressList itself, so initData only has to change that list and
        // notify. Putting a new list into the field would leave the adapter on the old one.
        mAddressAdapter = new AddressAdapter(getActivity(), mAddressList);
        mListView.setAdapter(mAddressAdapter);
        setListener();
        // Rows appear only in this callback. With a nonzero error the list stays empty. When the
        // fragment is no longer attached, filling is skipped, because building rows needs
        // getActivity.
        mCountryContentProvider.initData(new OnCountryDataDownLoadListener() {
            @Override
            public void onDownLoad(int error) {
                if (error == 0 && isAdded()) {
                    initData();
                }
            }
        });
        return view;
    }

    private void initData() {
        // Cleared first so that a second callback replaces the rows instead of adding them again.
        mAddressList.clear();
        if (mCountryInfo == null) {
            mAddressList.addAll(mCountryContentProvider.queryCountrylist());
        } else if (mCountryContentProvider.containProvinceList(mCountryInfo.getCode())) {
            mAddressList.addAll(mCountryContentProvider.queryProvinceList(mCountryInfo.getCode()));
        }
        mAddressAdapter.notifyDataSetChanged();
    }

    private void setListener() {
        mListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // The only CountryInfo rows are countries, so anything else is taken as a province
                // of mCountryInfo.
                Object item = mAddressList.get(position);
                if (item instanceof CountryInfo) {
                    onCountryClick((CountryInfo) item);
                } else {
                    onProvinceClick((ProvincesInfo) item);
                }
            }
        });
    }

    private void onCountryClick(CountryInfo countryInfo) {
        // This is the same test that gives the row its arrow in getView, so exactly the rows with
        // an arrow open a province list.
        if (mCountryContentProvider.containProvinceList(countryInfo.getCode())) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("INTENT_OBJECT", countryInfo);
            // The previous pick is passed on so that the next list can label it too.
            bundle.putParcelable("INTENT_VALUE", mMatchCountryProvinceInfo);
            CountrySelectFragment fragment = new CountrySelectFragment();
            fragment.setArguments(bundle);
            showNext(fragment);
        } else {
            // A country with no provinces is a complete pick and leaves the province unset. The
            // cast to CountrySelectActivity fails for any other host.
            MatchCountryProvinceInfo info = new MatchCountryProvinceInfo();
            info.setCountryInfo(countryInfo);
            ((CountrySelectActivity) getActivity()).saveCountryInfo(info);
        }
    }

    private void onProvinceClick(ProvincesInfo provincesInfo) {
        // mCountryInfo is set here, because province rows appear only in a list opened for a
        // country.
        if (mCountryContentProvider.containCityList(mCountryInfo.getCode(), provincesInfo.getCode())) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("INTENT_OBJECT", mCountryInfo);
            // The city list receives the country, the province and the previous pick under three
            // keys.
            bundle.putParcelable("INTENT_ADDRESS", provincesInfo);
            bundle.putParcelable("INTENT_VALUE", mMatchCountryProvinceInfo);
            CitySelectFragment fragment = new CitySelectFragment();
            fragment.setArguments(bundle);
            showNext(fragment);
        } else {
            // A province with no cities is a complete pick of country and province.
            MatchCountryProvinceInfo info = new MatchCountryProvinceInfo();
            info.setCountryInfo(mCountryInfo);
            info.setProvincesInfo(provincesInfo);
            ((CountrySelectActivity) getActivity()).saveCountryInfo(info);
        }
    }

    /**
     * The finer list replaces this one; back (CountrySelectActivity.back) brings this one again.
     */
    private void showNext(BaseFragment fragment) {
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.body, fragment)
                .addToBackStack(null).commit();
    }

    /**
     * True when the row is the country, or the province, of the location picked before.
     */
    private boolean isSelected(Object item) {
        // With no previous pick, or a pick with no country, no row is labelled.
        if (mMatchCountryProvinceInfo == null || mMatchCountryProvinceInfo.getCountryInfo() == null) {
            return false;
        }
        if (item instanceof CountryInfo) {
            // Country rows match on code alone.
            return ((CountryInfo) item).getCode().equals(mMatchCountryProvinceInfo.getCountryInfo().getCode());
        }
        // A province row needs all three conditions: a province in the previous pick, that pick's
        // country being this list's country, and the same province code. For example, if the pick
        // was province 5 of country A, row 5 is labelled in A's list but not in B's.
        return mMatchCountryProvinceInfo.getProvincesInfo() != null
                && mMatchCountryProvinceInfo.getCountryInfo().getCode().equals(mCountryInfo.getCode())
                && ((ProvincesInfo) item).getCode().equals(mMatchCountryProvinceInfo.getProvincesInfo().getCode());
    }

    private class AddressAdapter extends ArrayAdapter<Object> {

        public AddressAdapter(Context context, List<Object> objects) {
            // Resource id 0, because getView inflates its own layout and the ArrayAdapter default
            // view is never used.
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Recycled rows carry their ViewHolder in the tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.country_list_item_layout, null);
                viewHolder.addressView = (TextView) convertView.findViewById(R.id.address_view);
                viewHolder.arrowView = (TextView) convertView.findViewById(R.id.arrow_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            Object item = getItem(position);
            // True when the row leads to a finer list, using the same provider checks as the click
            // handlers.
            boolean hasNext;
            if (item instanceof CountryInfo) {
                CountryInfo countryInfo = (CountryInfo) item;
                viewHolder.addressView.setText(countryInfo.getCountry());
                hasNext = mCountryContentProvider.containProvinceList(countryInfo.getCode());
            } else {
                ProvincesInfo provincesInfo = (ProvincesInfo) item;
                viewHolder.addressView.setText(provincesInfo.getProvince());
                hasNext = mCountryContentProvider.containCityList(mCountryInfo.getCode(), provincesInfo.getCode());
            }
            // A null text clears any label a recycled row may still show from another item.
            viewHolder.arrowView.setText(isSelected(item) ? getString(R.string.str_selected_location) : null);
            // The right arrow marks rows that open a finer list. Drawable 0 removes it, again for
            // recycled rows.
            viewHolder.arrowView.setCompoundDrawablesWithIntrinsicBounds(0, 0, hasNext ? R.drawable.arrow_gray_right : 0, 0);
            return convertView;
        }

        private class ViewHolder {
            TextView addressView;
            TextView arrowView;
        }
    }
}
