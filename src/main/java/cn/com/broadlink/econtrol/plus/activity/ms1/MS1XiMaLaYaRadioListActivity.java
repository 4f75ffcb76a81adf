/*
 * Shows a list of radio categories fetched from a remote categories endpoint, and from it opens
 * either a search screen or a screen for one category. onCreate reads the intent extras, wires the
 * views and listeners, and attaches an adapter backed by mCategoryList. It then resolves the
 * module info and the displayed source name, and starts GetRadioTask. The task fills mCategoryList
 * on success and notifies the adapter, which draws each category with an icon chosen by its
 * numeric id. Both click handlers pass INTENT_ACTION, INTENT_DATA and INTENT_ID on unchanged to
 * the next activity.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.http.HttpAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.MS1BindSourceResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1XimaBaseParam;
import cn.com.broadlink.econtrol.plus.http.data.MS1XimaCategoriesResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1XimaCategoriesResult.Category;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 喜马拉雅电台列表页面
 */
public class MS1XiMaLaYaRadioListActivity extends TitleActivity {
    /**
     * Value of the INTENT_ID extra, forwarded unchanged to the search and category screens.
     */
    protected String                    did;
    /**
     * Binding received as the INTENT_DATA extra and forwarded under the same key to the next
     * screens.
     */
    protected MS1BindSourceResult       currentBindInfo;
    /**
     * Source key from INTENT_ACTION; getSoureName matches it against MS1Constat.SOURCE_ARRAY, and
     * child screens receive it unchanged.
     */
    private String                      mBindSourceName;
    private CategoryAdapter             mCategoryAdapter;
    private View                        mSearchView;
    private TextView                    mSelectBoundView;
    private ListView                    mRadiolistView;
    /**
     * The adapter holds this same list instance, so GetRadioTask mutates it in place and then
     * notifies, rather than building a new adapter.
     */
    private List<Category>              mCategoryList  = new ArrayList<Category>();
    public BLDeviceInfo                 mDeviceInfo   = null;
    /**
     * Module record for the device, taken from the INTENT_MODEL extra or the local database; it
     * stays null when neither yields one.
     */
    public BLModuleInfo                 mModuleInfo   = null;
    /**
     * Display name of the bound source, shown in mSelectBoundView by initView.
     */
    private String                      mSourceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms1_ximalaya_radio_list_layout);
        setBackWhiteVisible();
        mBindSourceName = getIntent().getStringExtra("INTENT_ACTION");
        currentBindInfo = (MS1BindSourceResult) getIntent().getSerializableExtra("INTENT_DATA");
        did = getIntent().getStringExtra("INTENT_ID");
        findView();
        setListener();
        // The adapter is attached while the list is still empty; rows appear once GetRadioTask
        // fills mCategoryList.
        mCategoryAdapter = new CategoryAdapter(this, mCategoryList);
        mRadiolistView.setAdapter(mCategoryAdapter);
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        // getSoureName reads the did of mDeviceInfo, so it must run after the INTENT_DEVICE extra
        // is read above, and initView in turn needs its result.
        mSourceName = getSoureName(mBindSourceName);
        queryDeviceModule();
        initView();
        // Fetches the categories off the UI thread; the list stays empty if the request fails.
        new GetRadioTask().execute();
    }

    private void findView() {
        mSearchView = findViewById(R.id.search_view);
        mSelectBoundView = (TextView) findViewById(R.id.select_bound_source_name);
        mRadiolistView = (ListView) findViewById(R.id.radio_listview);
    }

    private void initView() {
        setTitle(R.string.ximalaya);
        // Fills the format string with the music label and the resolved source name.
        mSelectBoundView.setText(getString(R.string.format_m1_bound_source, getString(R.string.music), mSourceName));
    }

    private void setListener() {
        mSearchView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MS1XiMaLaYaRadioListActivity.this, MS1XimaSearchActivity.class);
                intent.putExtra("INTENT_ACTION", mBindSourceName);
                intent.putExtra("INTENT_DATA", currentBindInfo);
                intent.putExtra("INTENT_ID", did);
                startActivity(intent);
            }
        });

        mRadiolistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.setClass(MS1XiMaLaYaRadioListActivity.this, MS1XimaCategoryTagActivity.class);
                // position indexes mCategoryList directly, which matches the adapter rows because
                // the adapter is backed by that same list.
                intent.putExtra("INTENT_CONFIG", (Serializable) mCategoryList.get(position));
                intent.putExtra("INTENT_ACTION", mBindSourceName);
                intent.putExtra("INTENT_DATA", currentBindInfo);
                intent.putExtra("INTENT_ID", did);
                startActivity(intent);
            }
        });
    }

    /**
     * Returns the telephony device identifier, which is sent as the parameter of the categories
     * request; it is called from GetRadioTask's background thread.
     */
    private String getIMEI() {
        TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return TelephonyMgr.getDeviceId();
    }

    /**
     * Leaves mModuleInfo null when there is no device. Otherwise the INTENT_MODEL extra wins, and
     * only when that extra is absent is the database queried by the device's did, taking the first
     * row. An empty result or a SQLException leaves mModuleInfo null.
     */
    private void queryDeviceModule() {
        if (mDeviceInfo == null) {
            return;
        }
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        if (mModuleInfo == null) {
            try {
                BLModuleInfoDao dao = new BLModuleInfoDao(getHelper());
                List<BLModuleInfo> list = dao.queryModuleInfoByDeviceId(mDeviceInfo.getDid());
                if (!list.isEmpty()) {
                    mModuleInfo = list.get(0);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps a source key to its localized display name. The key's position in
     * MS1Constat.SOURCE_ARRAY picks the entry at the same position in the string-array resource
     * chosen by firmware, so both must keep the same order. For example, a key equal to
     * SOURCE_ARRAY[2] returns sourceArray[2].
     */
    private String getSoureName(String bindSource) {
        // firmware 71 and later uses a different list of source names
        int MS1Fw = AppContents.getSettingInfo().ms1FwVersion(mDeviceInfo.getDid());
        String[] sourceArray = null;
        if (MS1Fw >= 71) {
            sourceArray = getResources().getStringArray(R.array.m1_source_v71_array);
        } else {
            sourceArray = getResources().getStringArray(R.array.m1_source_array);
        }
        // 0 is the fallback position when bindSource matches no entry.
        int index = 0;
        int size = MS1Constat.SOURCE_ARRAY.length;
        for (int i = 0; i < size; i++) {
            if (bindSource.equals(MS1Constat.SOURCE_ARRAY[i])) {
                index = i;
                break;
            }
        }
        return sourceArray[index];
    }

    /**
     * Draws each Category as an icon plus a title; the resource ids passed to super are 0 because
     * getView inflates its own row layout.
     */
    private class CategoryAdapter extends ArrayAdapter<Category> {
        public CategoryAdapter( Context context, List<Category> listItem) {
            super(context, 0, 0, listItem);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means a new row, so it is inflated and its child views are cached
            // in a ViewHolder tag; recycled rows reuse that tag and skip findViewById.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.ms1_xima_category_list_item_layout, null);
                holder = new ViewHolder();
                holder.categoryIcon = (ImageView) convertView.findViewById(R.id.category_icon);
                holder.categoryName = (TextView) convertView.findViewById(R.id.category_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.categoryName.setText(getItem(position).getTitle());

            // Picks the icon from the category id: ids 0 to 18 each map to one drawable, e.g. id 3
            // gives the novel icon, and any other id gets the same other icon as id 11.
            switch (getItem(position).getId()) {
                case 0:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_hot);
                    break;
                case 1:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_news);
                    break;
                case 2:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_music);
                    break;
                case 3:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_novel);
                    break;
                case 4:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_variety);
                    break;
                case 5:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_english);
                    break;
                case 6:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_child);
                    break;
                case 7:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_health);
                    break;
                case 8:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_economy);
                    break;
                case 9:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_history);
                    break;
                case 10:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_love);
                    break;
                case 11:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_other);
                    break;
                case 12:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_crosstalk);
                    break;
                case 13:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_student);
                    break;
                case 14:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_teacher);
                    break;
                case 15:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_broadcast);
                    break;
                case 16:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_opera);
                    break;
                case 17:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_radio);
                    break;
                case 18:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_technology);
                    break;
                default:
                    holder.categoryIcon.setImageResource(R.drawable.ms1_xima_other);
                    break;
            }

            return convertView;
        }

        class ViewHolder {
            TextView  categoryName;
            ImageView categoryIcon;
        }
    }

    /**
     * onPreExecute shows a progress dialog on the UI thread, doInBackground performs the HTTP
     * call, and onPostExecute dismisses the dialog and applies the result.
     */
    class GetRadioTask extends AsyncTask<Void, Void, MS1XimaCategoriesResult> {
        BLProgressDialog myProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myProgressDialog = BLProgressDialog.createDialog(MS1XiMaLaYaRadioListActivity.this, null);
            myProgressDialog.show();
        }

        @Override
        protected MS1XimaCategoriesResult doInBackground(Void... arg0) {
            HttpAccessor httpCloud = new HttpAccessor(MS1XiMaLaYaRadioListActivity.this, 2);
            // Requests the categories path under the host from BLApiUrls.MS1_XIMALAYA_HOST(), with
            // the device identifier wrapped in MS1XimaBaseParam, and parses the reply into
            // MS1XimaCategoriesResult.
            return httpCloud.execute(BLApiUrls.MS1_XIMALAYA_HOST() + "/categories", new MS1XimaBaseParam(getIMEI()), MS1XimaCategoriesResult.class);
        }

        @Override
        protected void onPostExecute(MS1XimaCategoriesResult result) {
            super.onPostExecute(result);
            // The dialog is dismissed on every outcome, including a null result.
            myProgressDialog.dismiss();
            // The list is replaced only for a non-null result whose ret is 0; any other outcome
            // keeps the current rows.
            if (result != null && result.getRet() == 0) {
                mCategoryList.clear();
                mCategoryList.addAll(result.getCategories());
                mCategoryAdapter.notifyDataSetChanged();
            }
        }

    }

}
