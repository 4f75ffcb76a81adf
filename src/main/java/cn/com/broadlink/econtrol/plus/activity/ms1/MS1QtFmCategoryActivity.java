/*
 * Fetches the category list for the device's bound music source over HTTP, shows it in a list, and
 * opens the channel list screen for the category the user taps. onCreate reads the source key,
 * device, current binding and device id from the launching Intent. It then resolves a display
 * label for the source, wires the views and starts GetRadioTask. That task fills the shared
 * mCategoryList, which CategoryAdapter renders. A tap forwards the chosen category with the same
 * key, binding and id to MS1QtFmChannelListActivity, so the launching Intent must carry all four
 * extras.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.HttpAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.MS1BindSourceResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1QtCategoryResult;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;

public class MS1QtFmCategoryActivity extends TitleActivity {


    private FrameLayout mSearchLayout;

    private View mSearchView;

    private TextView mSelectBoundView;

    private ListView mRadiolistView;

    private CategoryAdapter mCategoryAdapter;
    /**
     * Backing list shared by the adapter and the item-click handler, so a clicked position indexes
     * the same list the adapter draws; it is replaced only in GetRadioTask.onPostExecute.
     */
    private List<MS1QtCategoryResult.QtCategoryInfo> mCategoryList = new ArrayList<MS1QtCategoryResult.QtCategoryInfo>();

    /**
     * Localized label for the bound source, derived from mBindSourceName by getSoureName and shown
     * in the header text.
     */
    private String mSourceName;
    /**
     * Raw source key from the Intent; it is forwarded unchanged to the next screen.
     */
    private String mBindSourceName;

    /**
     * Must be non-null before getSoureName runs, because its did selects the firmware version used
     * to pick the label array.
     */
    private BLDeviceInfo mDeviceInfo;

    protected String did;

    protected MS1BindSourceResult currentBindInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ms1_ximalaya_radio_list_layout);

        setBackWhiteVisible();

        // The device extra has to be read before getSoureName is called, since that method
        // dereferences mDeviceInfo; moving this call above the extras would throw a
        // NullPointerException.
        mBindSourceName = getIntent().getStringExtra("INTENT_ACTION");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        currentBindInfo = (MS1BindSourceResult) getIntent().getSerializableExtra("INTENT_DATA");
        did = getIntent().getStringExtra("INTENT_ID");

        mSourceName = getSoureName(mBindSourceName);
        // findView must run before setListener and initView, which dereference the views it
        // assigns.
        findView();

        setListener();

        initView();

        // The adapter wraps mCategoryList itself, so the task's clear, addAll and
        // notifyDataSetChanged are what refresh the rows.
        mCategoryAdapter = new CategoryAdapter(this, mCategoryList);

        mRadiolistView.setAdapter(mCategoryAdapter);
        // Started after the adapter is attached so onPostExecute has something to notify; until
        // the request finishes the list is empty.
        new GetRadioTask().execute();

        mSearchLayout.setVisibility(View.GONE);
    }

    private void findView() {

        mSearchLayout = (FrameLayout) findViewById(R.id.search_layout);
        mSearchView = findViewById(R.id.search_view);
        mSelectBoundView = (TextView) findViewById(R.id.select_bound_source_name);
        mRadiolistView = (ListView) findViewById(R.id.radio_listview);

    }

    private void initView() {
        setTitle(R.string.qingting_fm);
        mSelectBoundView.setText(getString(R.string.format_m1_bound_source, getString(R.string.music), mSourceName));
    }

    private void setListener() {

        mSearchView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {

            }
        });

        // The selected category is passed as a Serializable extra, and the source key, binding and
        // device id are forwarded so the channel screen can build and confirm a binding.
        mRadiolistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

                Intent intent = new Intent();
                intent.setClass(MS1QtFmCategoryActivity.this, MS1QtFmChannelListActivity.class);
                intent.putExtra("INTENT_CONFIG", mCategoryList.get(position));
                intent.putExtra("INTENT_ACTION", mBindSourceName);
                intent.putExtra("INTENT_DATA", currentBindInfo);
                intent.putExtra("INTENT_ID", did);
                startActivity(intent);
            }
        });

    }

    /**
     * Returns the telephony device id, which becomes the deviceid query parameter; it is called
     * from doInBackground, off the main thread.
     */
    private String getIMEI() {

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tm.getDeviceId();

    }

    /**
     * Maps a source key to its display label by finding the key's index in MS1Constat.SOURCE_ARRAY
     * and reading the label at that index from a string array chosen by firmware version. Versions
     * 71 and above use the v71 array, lower ones the older array. For example, firmware 70 with a
     * key at index 2 returns element 2 of m1_source_array. An unmatched key falls back to index 0,
     * and a null key throws at equals.
     */
    private String getSoureName(String boundSource) {
        String[] boundList;
        int fwVer = AppContents.getSettingInfo().ms1FwVersion(mDeviceInfo.getDid());
        if (fwVer >= 71) {
            boundList = getResources().getStringArray(R.array.m1_source_v71_array);
        } else {
            boundList = getResources().getStringArray(R.array.m1_source_array);
        }
        // Default index 0, so an unknown key still yields the first label instead of failing.
        int spcIndex = 0;
        for (int i = 0; i < MS1Constat.SOURCE_ARRAY.length; i++) {
            if (boundSource.equals(MS1Constat.SOURCE_ARRAY[i])) {
                spcIndex = i;
                break;
            }
        }
        return boundList[spcIndex];
    }


    /**
     * 获取分类列表
     */
    class GetRadioTask extends AsyncTask<Void, Void, MS1QtCategoryResult> {

        /**
         * Created in onPreExecute and dismissed in onPostExecute, both on the main thread.
         */
        BLProgressDialog myProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myProgressDialog = BLProgressDialog.createDialog(MS1QtFmCategoryActivity.this, null);
            myProgressDialog.show();
        }

        @Override
        protected MS1QtCategoryResult doInBackground(Void... performs) {
            // The URL is the service host plus the categories path with a fixed id=507 and the
            // device id substituted for %1$s. accessor.execute parses the reply into
            // MS1QtCategoryResult, with null passed as the parameter object.
            HttpAccessor accessor = new HttpAccessor(MS1QtFmCategoryActivity.this, 2);
            final String url = String.format(BLApiUrls.MS1_QINGTING_HOST() + "/api/tongli/qtradiov4/categories?id=507&deviceid=%1$s", getIMEI());
            return accessor.execute(url, null, MS1QtCategoryResult.class);

        }

        @Override
        protected void onPostExecute(MS1QtCategoryResult result) {
            super.onPostExecute(result);
            // Dismissed before the result check so the dialog also closes when the request fails
            // or returns null.
            myProgressDialog.dismiss();
            // Only a non-null result with errorno 0 replaces the list; otherwise the current rows
            // stay and no message is shown.
            if (result != null && result.getErrorno() == 0) {
                // Clearing first keeps a repeated load from appending duplicate categories.
                mCategoryList.clear();
                mCategoryList.addAll(result.getData());
                mCategoryAdapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Passes 0 as the resource ids because getView inflates its own item layout instead of relying
     * on ArrayAdapter's default views.
     */
    private class CategoryAdapter extends ArrayAdapter<MS1QtCategoryResult.QtCategoryInfo> {

        public CategoryAdapter(Context context, List<MS1QtCategoryResult.QtCategoryInfo> data) {
            super(context, 0, 0, data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            ViewHolder holder = null;
            // Inflates a new row only when no recycled view is offered; recycled rows reuse the
            // ViewHolder stored in their tag.
            if (convertView == null) {
                holder = new ViewHolder();

                view = getLayoutInflater().inflate(R.layout.ms1_xima_category_list_item_layout, null);
                holder.categoryIcon = (ImageView) view.findViewById(R.id.category_icon);
                holder.categoryName = (TextView) view.findViewById(R.id.category_name);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();

            }

            // Name and icon are set on every call, so a recycled row never keeps the previous
            // item's values.
            holder.categoryName.setText(this.getItem(position).getName());

            // Chooses the row icon from the category id; several ids share a drawable, for example
            // 537 and 3251 both show the teacher image, and any id not listed gets the default
            // drawable.
            switch (this.getItem(position).getId()) {
                case 527:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_crosstalk);
                    break;
                case 529:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xiami_mine);
                    break;
                case 531:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_history);
                    break;
                case 533:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_economy);
                    break;
                case 535:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_technology);
                    break;
                case 537:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_teacher);
                    break;
                case 539:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_health);
                    break;
                case 0:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_student);
                    break;
                case 543:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_english);
                    break;
                case 545:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_news);
                    break;
                case 547:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_variety);
                    break;
                case 3251:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_teacher);
                    break;
                case 523:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_music);
                    break;
                case 521:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_novel);
                    break;
                case 2733:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_hot);
                    break;
                case 3330:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_love);
                    break;
                case 3302:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_variety);
                    break;
                case 1585:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_student);
                    break;
                case 3427:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_novel);
                    break;
                case 1599:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_child);
                    break;
                case 17:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_radio);
                    break;
                case 1737:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_broadcast);
                    break;
                case 3276:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_opera);
                    break;
                case 11:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_other);
                    break;
                default:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_other);
                    break;
            }

            return view;
        }

        /**
         * Caches the two child views of a row so recycled rows skip findViewById.
         */
        class ViewHolder {

            ImageView categoryIcon;
            TextView categoryName;

        }
    }
}
