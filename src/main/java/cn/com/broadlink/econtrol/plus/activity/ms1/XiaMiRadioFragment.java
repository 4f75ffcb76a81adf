/*
 * Shows one group of radio stations as a three-column grid of round icons with names, and binds a
 * tapped station as a play-list source. newInstance stores the station list and the group id in
 * the fragment arguments, and onCreate reads them back into mRadioList and mRadioId.
 * setContentView takes bind info, did and an image loader from the host MS1XiaMiRadioActivity
 * before wiring up the grid. RadioAdapter draws mRadioList directly, and the click handler
 * combines mRadioId with the tapped station's id into the bind request passed to the activity's
 * bound unit.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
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
import cn.com.broadlink.econtrol.plus.http.data.MS1XiaMiRadioInfo;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class XiaMiRadioFragment extends BaseFragment {

    private MS1XiaMiRadioActivity    mActivity;
    private GridView                 mGridView;

    private List<MS1XiaMiRadioInfo>  mRadioList = new ArrayList<MS1XiaMiRadioInfo>();
    /**
     * Group id from the arguments; it is written as the "id" field of every bind URL this fragment
     * builds.
     */
    private int                      mRadioId;

    private RadioAdapter             mRadioAdapter;

    private static final String      ARG_POSITION = "raio_list";

    private BLImageLoaderUtils       mBitmapUtils;

    private MS1BindSourceResult                 currentBindInfo;
    private String     did;
    
    private static final String RADIO_ID = "radion";

    /**
     * Passing the data through the arguments Bundle lets onCreate read it back after the fragment
     * is recreated. The list must be an ArrayList at runtime, or the cast throws
     * ClassCastException.
     */
    public static XiaMiRadioFragment newInstance(List<MS1XiaMiRadioInfo> raioLst, int raioId) {
        XiaMiRadioFragment fragment = new XiaMiRadioFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_POSITION, (ArrayList<? extends Parcelable>) raioLst);
        args.putInt(RADIO_ID, raioId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clearing first keeps mRadioList equal to the arguments instead of adding to any earlier
        // entries.
        mRadioList.clear();
        // getArguments() returns null when the fragment wasn't built through newInstance, and this
        // line then throws.
        List radioList = getArguments().getParcelableArrayList(ARG_POSITION);
        this.mRadioList.addAll(radioList);
        mRadioId = getArguments().getInt(RADIO_ID);
    }

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ms1_xiami_collect_layout, container, false);
        mActivity = (MS1XiaMiRadioActivity) getActivity();
        currentBindInfo = mActivity.currentBindInfo;
        did = mActivity.did;
        mBitmapUtils = BLImageLoaderUtils.getInstence(getActivity());
        findView(view);
        setListener();
        mRadioAdapter = new RadioAdapter();
        // Three columns here match the width that RadioAdapter.mWitd divides by three.
        mGridView.setNumColumns(3);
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
                BindSoureInfo bindSoureInfo = new BindSoureInfo();
                bindSoureInfo.setName(getString(R.string.source_xiami) + "-" + mRadioList.get(position).getName());
                bindSoureInfo.setPbType(MS1Constat.PBType.PLAY_LIST);
                bindSoureInfo.setSource(mActivity.mBindSourceName);
                // Two placeholders: the group id, then the station id. With mRadioId 5 and station
                // id 42 the URL is XIAMI:{"feature":1,"id":5,"index":42}.
                bindSoureInfo.setUrl(String.format("XIAMI:{\"feature\":1,\"id\":%1$s,\"index\":%2$s}", mRadioId, mRadioList.get(position).getId()));
                List<BindSoureInfo> bindSoureInfos = new ArrayList<BindSoureInfo>();
                bindSoureInfos.add(bindSoureInfo);
                MS1BindSourceResult bindSourceResult = new MS1BindSourceResult();
                bindSourceResult.setCommand("source-setting");
                bindSourceResult.setMap(bindSoureInfos);
                mActivity.mBoundUnit.showBoundSourceAlert(mActivity, currentBindInfo, bindSourceResult, did);
            }
        });
    }

    class RadioAdapter extends BaseAdapter {

        /**
         * Square icon side: a third of BLSettings.P_WIDTH minus 15, using integer division, so a
         * P_WIDTH of 1080 gives 360 - 15 = 345. It is computed once, when the adapter is created.
         */
        int mWitd = BLSettings.P_WIDTH / 3 - 15;

        public RadioAdapter() {

        }

        @Override
        public int getCount() {
            return mRadioList.size();
        }

        @Override
        public MS1XiaMiRadioInfo getItem(int position) {
            return mRadioList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Reports the station's own id, not the position; onItemClick receives it as id but
            // looks stations up by position.
            return getItem(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            // Only new rows are inflated and have their children looked up; recycled rows reuse
            // the ViewHolder stored in their tag.
            if (convertView == null) {
                holder = new ViewHolder();
                view = getActivity().getLayoutInflater().inflate(R.layout.ms1_xiami_collect_item_layout, null);
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.name = (TextView) view.findViewById(R.id.name);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            // Loads the logo asynchronously. When the bitmap arrives it is swapped for its
            // circular version, and the swap is skipped if the view or the bitmap is null.
            mBitmapUtils.displayImage(getItem(position).getLogo(), holder.icon, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (view != null && loadedImage != null) {
                        ImageView image = (ImageView) view;
                        image.setImageBitmap(BLBitmapUtils.toImageCircle(loadedImage));
                    }
                }
            });

            holder.name.setText(getItem(position).getName());
            holder.name.setGravity(Gravity.CENTER);
            // Forces each icon to mWitd by mWitd, overriding the size given in the item layout.
            holder.icon.setLayoutParams(new LinearLayout.LayoutParams(mWitd, mWitd));

            return view;
        }

        class ViewHolder {
            ImageView icon;
            TextView  name;
        }

    }
}
