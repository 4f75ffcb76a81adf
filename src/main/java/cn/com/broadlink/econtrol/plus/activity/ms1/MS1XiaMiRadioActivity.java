/*
 * Shows radio stations grouped by type as swipeable tabbed pages, one fragment per type. onCreate
 * loads cached JSON into mTypeList and mFragmentList, binds a FragmentPagerAdapter and the tab
 * strip to them, then starts GetXiaMiMusicTask to fetch fresh data. A successful fetch rebuilds
 * both lists, increments mPageGeneration and notifies the pager and the tabs. The two lists must
 * stay index-aligned, because tab titles and the page count come from mTypeList while pages come
 * from mFragmentList at the same position.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.common.ms1.MS1BoundUnit;
import cn.com.broadlink.econtrol.plus.common.ms1.MS1TaobaoUtil;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.http.data.MS1BindSourceResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1XiaMiRadioResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1XiaMiRadioTypeInfo;
import cn.com.broadlink.econtrol.plus.view.PagerSlidingTabStrip;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MS1XiaMiRadioActivity extends TitleActivity {
    protected String              did;
    public String                 mBindSourceName;
    protected MS1BindSourceResult currentBindInfo;
    protected MS1BoundUnit        mBoundUnit       = null;
    private PagerSlidingTabStrip  mTabsView;
    private ViewPager             mViewPager;
    private MyPagerAdapter        mMyPagerAdapter;
    private List<MS1XiaMiRadioTypeInfo>    mTypeList       = new ArrayList<MS1XiaMiRadioTypeInfo>();
    private List<BaseFragment>    mFragmentList    = new ArrayList<BaseFragment>();
    /**
     * Counter mixed into getItemId, so fragments built after a refresh get ids that differ from
     * earlier ones.
     */
    private int                   mPageGeneration  = 0;
    public MS1BoundUnit         mXiamiBoundUnit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms1_xiami_radio_layout);
        setBackWhiteVisible();
        setTitle(R.string.xiami_radio);
        mXiamiBoundUnit = MS1BoundUnit.getInstance(this);
        mBindSourceName = getIntent().getStringExtra("INTENT_ACTION");
        currentBindInfo = (MS1BindSourceResult) getIntent().getSerializableExtra("INTENT_DATA");
        did = getIntent().getStringExtra("INTENT_ID");
        // Must run before the adapter is set, so the cached pages exist when the pager first asks
        // for its count.
        loadLocalFile();
        findView();
        mMyPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mMyPagerAdapter);
        mTabsView.setViewPager(mViewPager);
        mBoundUnit = MS1BoundUnit.getInstance(this);
        new GetXiaMiMusicTask().execute();
    }

    private void findView() {
        mTabsView = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        mViewPager = (ViewPager) findViewById(R.id.pager);
    }

    public class MyPagerAdapter extends FragmentPagerAdapter {
        public MyPagerAdapter( FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTypeList.get(position).getType_name();
        }

        @Override
        public int getCount() {
            return mTypeList.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        /**
         * Puts the generation in the upper 32 bits and the position in the lower 32; e.g.
         * generation 2 and position 3 give 0x200000003. FragmentPagerAdapter tags fragments with
         * this id, so a new generation keeps it from reattaching the fragment created for the same
         * position before a refresh.
         */
        @Override
        public long getItemId(int position) {
            return ((long) mPageGeneration << 32) | position;
        }

        /**
         * POSITION_NONE makes the ViewPager drop and re-create every page on notifyDataSetChanged,
         * which matches the refresh replacing every fragment.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

    }

    class GetXiaMiMusicTask extends AsyncTask<Void, Void, MS1XiaMiRadioResult> {
        @Override
        protected MS1XiaMiRadioResult doInBackground(Void... arg0) {
            MS1TaobaoUtil util = new MS1TaobaoUtil();
            // Same directory and file name that loadLocalFile reads from.
            util.setSaveFile(true, BLStorageUtils.TEMP_PATH, "radio");
            return util.getResult("alibaba.xiami.api.radio.info", MS1XiaMiRadioResult.class);
        }

        @Override
        protected void onPostExecute(MS1XiaMiRadioResult result) {
            super.onPostExecute(result);
            // A null result, a finishing activity or a reply without data leaves the current pages
            // in place.
            if (result != null) {
                if (MS1XiaMiRadioActivity.this.isFinishing()) {
                    return;
                }
                if (result.getUser_get_response() != null && result.getUser_get_response().getData() != null) {
                    mTypeList.clear();
                    mTypeList.addAll(result.getUser_get_response().getData());
                    mFragmentList.clear();
                    // Incremented before the new fragments are registered, so their getItemId
                    // values differ from those of the cached set.
                    mPageGeneration++;
                    for (int i = 0; i < mTypeList.size(); i++) {
                        mFragmentList.add(XiaMiRadioFragment.newInstance(mTypeList.get(i).getRadios(),mTypeList.get(i).getType_id()));
                    }
                    mMyPagerAdapter.notifyDataSetChanged();
                    // The tab strip is refreshed separately so that its titles match the new
                    // mTypeList.
                    mTabsView.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * Reads TEMP_PATH/radio and, when it holds text, parses it with Gson, appends its types and
     * builds one fragment per type. It appends without clearing because onCreate calls it once
     * while both lists are empty. Any exception is logged and not rethrown.
     */
    private void loadLocalFile(){
        try {
            String json = BLFileUtils.getStringByFile(BLStorageUtils.TEMP_PATH + File.separator + "radio");
            if (!TextUtils.isEmpty(json)) {
                MS1XiaMiRadioResult collectInfo = new Gson().fromJson(json, MS1XiaMiRadioResult.class);
                if (collectInfo != null) {
                    mTypeList.addAll(collectInfo.getUser_get_response().getData());
                    for (int i = 0; i < mTypeList.size(); i++) {
                        mFragmentList.add(XiaMiRadioFragment.newInstance(mTypeList.get(i).getRadios(),mTypeList.get(i).getType_id()));
                    }
                }
            }
        } catch (Exception e) {
            BLLog.i(">>>>>xiami radio", e.getMessage(), e);
        }
    }
}
