/*
 * Shows one rank category as a grid of items, each with a circular logo and a title. newInstance
 * stores the item list in the fragment arguments, and onCreate copies it into mRadioList, which
 * the grid adapter reads. View setup takes the bind info and device id from the hosting
 * MS1XiaMiRankActivity. Tapping an item builds a one-entry "source-setting" request naming that
 * item's type and passes it to the activity's MS1BoundUnit.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLBitmapUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.http.data.BindSoureInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1BindSourceResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1XiaMiRankInfo;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class MS1XiaMiRankFragment extends BaseFragment {

    /**
     * Bundle key under which newInstance stores the item list and onCreate reads it back.
     */
    private static final String ARG_POSITION         = "rank_list";

    private MS1XiaMiRankActivity                mActivity;

    private BLImageLoaderUtils            mBitmapUtils;

    private List<MS1XiaMiRankInfo>              mRadioList           = new ArrayList<MS1XiaMiRankInfo>();
    private RadioAdapter                  mRadioAdapter;

    private GridView                      mGridView;

    private MS1BindSourceResult           currentBindInfo;
    private String                        did;

    public static MS1XiaMiRankFragment newInstance(List<MS1XiaMiRankInfo> xiamiInfos) {
        MS1XiaMiRankFragment fragment = new MS1XiaMiRankFragment();
        Bundle args = new Bundle();
        // The raw cast needs the given list to be an ArrayList at runtime, or a ClassCastException
        // is thrown. The items go in as Parcelables.
        args.putParcelableArrayList(ARG_POSITION, (ArrayList) xiamiInfos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRadioList.clear();
        // The list comes from the arguments, which the framework keeps when it re-creates the
        // fragment, so rebuilding from them works after restore.
        List<MS1XiaMiRankInfo> xiamiInfos = getArguments().getParcelableArrayList(ARG_POSITION);
        mRadioList.addAll(xiamiInfos);
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ms1_xiami_collect_layout, container, false);
        // The cast binds this fragment to MS1XiaMiRankActivity. That activity sets currentBindInfo
        // and did in onCreate, before the pager exists, so both are ready here.
        mActivity = (MS1XiaMiRankActivity) getActivity();
        mBitmapUtils = BLImageLoaderUtils.getInstence(getActivity());
        currentBindInfo = mActivity.currentBindInfo;
        did = mActivity.did;
        findView(view);
        setListener();
        mRadioAdapter = new RadioAdapter();
        mGridView.setAdapter(mRadioAdapter);
        return view;
    }

    private void findView(View view) {
        mGridView = (GridView) view.findViewById(R.id.xiam1_collect_layout);
    }

    private void setListener() {
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BindSoureInfo info = new BindSoureInfo();
                // The label is the source string, a dash, then the item title.
                info.setName(getString(R.string.source_xiami) + "-" + mRadioList.get(position).getTitle());
                info.setPbType(MS1Constat.PBType.PLAY_LIST);
                info.setSource(mActivity.mBindSourceName);
                // For an item whose type is "abc", this yields XIAMI:{"feature":4,"str":"abc"}.
                info.setUrl(String.format("XIAMI:{\"feature\":4,\"str\":\"%1$s\"}"
                        , mRadioList.get(position).getType()));
                List<BindSoureInfo> list = new ArrayList<BindSoureInfo>();
                list.add(info);
                MS1BindSourceResult result = new MS1BindSourceResult();
                result.setCommand("source-setting");
                result.setMap(list);
                // The activity serves as the context, and the request goes with the bind info and
                // device id that the activity was started with.
                mActivity.ms1BoundUnit.showBoundSourceAlert(mActivity, currentBindInfo, result, did);
            }
        });
    }

    class RadioAdapter extends BaseAdapter {

        /**
         * Each icon is half of BLSettings.P_WIDTH minus 15, in P_WIDTH's units; for example, 1080
         * gives 525. It is computed once, when the adapter is created.
         */
        int mWitd = BLSettings.P_WIDTH / 2 - 15;

        @Override
        public int getCount() {
            return mRadioList.size();
        }

        @Override
        public MS1XiaMiRankInfo getItem(int position) {
            return mRadioList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the item's object id rather than its position.
            return mRadioList.get(position).getObject_id();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder viewHodler = null;
            // A new row stores its ViewHolder in its tag, and a recycled row reads it back, which
            // avoids looking up child views on each bind.
            if (convertView == null) {
                viewHodler = new ViewHolder();
                view = getActivity().getLayoutInflater().inflate(R.layout.ms1_xiami_collect_item_layout, null);
                viewHodler.icon = (ImageView) view.findViewById(R.id.icon);
                viewHodler.name = (TextView) view.findViewById(R.id.name);
                view.setTag(viewHodler);
            } else {
                viewHodler = (ViewHolder) convertView.getTag();
                view = convertView;
            }

            // After the logo loads, the callback replaces it with a circular copy; a null view or
            // bitmap leaves the default image.
            mBitmapUtils.displayImage(getItem(position).getLogo(), viewHodler.icon, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (view != null && loadedImage != null) {
                        ((ImageView) view).setImageBitmap(BLBitmapUtils.toImageCircle(loadedImage));
                    }
                }
            });

            viewHodler.name.setText(getItem(position).getTitle());
            viewHodler.name.setGravity(Gravity.CENTER);
            // Sets a square mWitd-by-mWitd size on every bind, including recycled rows.
            viewHodler.icon.setLayoutParams(new LinearLayout.LayoutParams(mWitd, mWitd));

            return view;
        }

        class ViewHolder {
            ImageView icon;
            TextView name;
        }
    }
}
