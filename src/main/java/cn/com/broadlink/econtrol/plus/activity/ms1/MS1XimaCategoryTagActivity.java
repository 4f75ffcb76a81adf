/*
 * Shows the tags of one audio category in a three-column grid, and opens an album list for the tag
 * the user taps. The launching screen passes in the category, bound-source name, binding info and
 * device id as extras, and onCreate reads all of them before anything else runs. After the grid is
 * wired to RadioAdapter, GetTagTask fetches the tags in the background, fills the shared mTagList
 * on the UI thread and notifies the adapter. A tap forwards the same extras plus the chosen tag to
 * MS1XimaAlbumsActivity.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLBitmapUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.http.HttpAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.MS1BindSourceResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1XimaBaseParam;
import cn.com.broadlink.econtrol.plus.http.data.MS1XimaCategoriesResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1XimaCategoryTagResult;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MS1XimaCategoryTagActivity extends TitleActivity {

    private GridView mGridView;

    /**
     * Read from the INTENT_CONFIG extra. Its id goes into the request URL, its title becomes the
     * screen title, and the whole object is passed on to the next screen.
     */
    private MS1XimaCategoriesResult.Category mCategory;

    private RadioAdapter mRadioAdapter;

    private String mBindSourceName;

    protected MS1BindSourceResult currentBindInfo; // 设备可绑定源配置信息

    private String did;

    /**
     * The one list that the adapter, the click handler and GetTagTask all use. It starts empty, so
     * the grid shows nothing until a fetch succeeds.
     */
    private List<MS1XimaCategoryTagResult.CategoryTagInfo> mTagList = new ArrayList<MS1XimaCategoryTagResult.CategoryTagInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms1_xiami_collect_layout);
        setBackWhiteVisible();
        mBindSourceName = getIntent().getStringExtra("INTENT_ACTION");
        // The caller must supply this extra, because setTitle below dereferences it without a null
        // check.
        mCategory = (MS1XimaCategoriesResult.Category) getIntent().getSerializableExtra("INTENT_CONFIG");
        did = getIntent().getStringExtra("INTENT_ID");
        currentBindInfo = (MS1BindSourceResult) getIntent().getSerializableExtra("INTENT_DATA");
        findView();
        setListener();
        mGridView.setNumColumns(3);
        // The adapter is attached before the task starts, so onPostExecute always has an adapter
        // to notify.
        mRadioAdapter = new RadioAdapter();
        mGridView.setAdapter(mRadioAdapter);
        setTitle(mCategory.getTitle());
        new GetTagTask().execute();
    }

    private void findView() {
        mGridView = (GridView) findViewById(R.id.xiam1_collect_layout);
    }

    private void setListener() {

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

                Intent intent = new Intent();
                intent.setClass(MS1XimaCategoryTagActivity.this, MS1XimaAlbumsActivity.class);
                intent.putExtra("INTENT_CONFIG", mCategory);
                // The cast is needed because putExtra takes a Serializable here. The position
                // matches mTagList because the adapter reads from the same list.
                intent.putExtra("INTENT_EDIT_TYPE", (Serializable) mTagList.get(position));
                intent.putExtra("INTENT_ACTION", mBindSourceName);
                intent.putExtra("INTENT_DATA", currentBindInfo);
                intent.putExtra("INTENT_ID", did);
                startActivity(intent);
            }
        });
    }

    /**
     * The device id returned here is sent to the server as the request's base parameter.
     */
    private String getIMEI() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    class GetTagTask extends AsyncTask<Void, Void, MS1XimaCategoryTagResult> {

        BLProgressDialog myProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myProgressDialog = BLProgressDialog.createDialog(MS1XimaCategoryTagActivity.this, null);
            myProgressDialog.show();
        }

        @Override
        protected MS1XimaCategoryTagResult doInBackground(Void... params) {

            // With a category id of 7, for example, the URL is the host followed by
            // "/categories/7/tags".
            String url = String.format(BLApiUrls.MS1_XIMALAYA_HOST() + "/categories/%1$s/tags", mCategory.getId());
            MS1XimaBaseParam baseParam = new MS1XimaBaseParam(getIMEI());

            MS1XimaCategoryTagResult tagResult = (MS1XimaCategoryTagResult) new HttpAccessor(MS1XimaCategoryTagActivity.this,
                    2).execute(url, baseParam, MS1XimaCategoryTagResult.class);
            return tagResult;
        }

        @Override
        protected void onPostExecute(MS1XimaCategoryTagResult result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the result is checked, so it closes on failure as
            // well.
            myProgressDialog.dismiss();
            // A null result or a non-zero ret leaves the current list and grid unchanged. A
            // success replaces the whole list rather than appending to it.
            if (result != null && result.getRet() == 0) {
                mTagList.clear();
                mTagList.addAll(result.getTags());
                mRadioAdapter.notifyDataSetChanged();
            }

        }

    }

    private class RadioAdapter extends BaseAdapter {

        class ViewHolder {
            ImageView icon;

            TextView name;
        }

        private BLImageLoaderUtils mBitmapUtils;

        private int mWitd; // 图片显示的大小

        public RadioAdapter() {
            mBitmapUtils = BLImageLoaderUtils.getInstence(MS1XimaCategoryTagActivity.this);
            // This sets each icon to one third of the screen width minus 15. A 1080-pixel width,
            // for example, gives 1080 / 3 - 15 = 345 pixels per side.
            mWitd = BLSettings.P_WIDTH / 3 - 15;
        }

        @Override
        public int getCount() {

            return mTagList.size();
        }

        @Override
        public MS1XimaCategoryTagResult.CategoryTagInfo getItem(int position) {

            return mTagList.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = null;
            ViewHolder viewHolder = null;
            // A recycled row already carries its ViewHolder as its tag, so new rows are only
            // inflated when the grid has none to reuse.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                view = getLayoutInflater().inflate(R.layout.ms1_xiami_collect_item_layout, null);
                viewHolder.icon = (ImageView) view.findViewById(R.id.icon);
                viewHolder.name = (TextView) view.findViewById(R.id.name);
                view.setTag(viewHolder);
            } else {
                view = convertView;
                viewHolder = (ViewHolder) view.getTag();
            }

            mBitmapUtils.displayImage(getItem(position).getCover_url_small(), viewHolder.icon,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (view != null && null != loadedImage) {
                                ImageView iv = (ImageView) view;
                                iv.setImageBitmap(BLBitmapUtils.toImageCircle(loadedImage));
                            }
                        }
                    });
            viewHolder.name.setText(getItem(position).getName());
            viewHolder.name.setGravity(Gravity.CENTER);
            // The layout params are set on every bind, which keeps recycled icons at the same
            // square size.
            viewHolder.icon.setLayoutParams(new LinearLayout.LayoutParams(mWitd, mWitd));
            return view;
        }

    }

}
