/*
 * Shows rank categories as tabs in a pager, with one fragment per category. On create it fills the
 * tabs from a JSON reply saved earlier under the temp path. It then starts a background request
 * whose reply, if it carries data, replaces all tabs. The adapter reads mTypeList and
 * mFragmentList by position, so the two lists must stay the same length and in the same order. The
 * fragments read the bound-source fields and ms1BoundUnit from this activity.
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
import cn.com.broadlink.econtrol.plus.http.data.MS1XiaMiRankResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1XiaMiRankTypeInfo;
import cn.com.broadlink.econtrol.plus.view.PagerSlidingTabStrip;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MS1XiaMiRankActivity extends TitleActivity {
    private MyPagerAdapter    mMyPagerAdapter;

    private ViewPager         mViewPager;

    private PagerSlidingTabStrip   mTabsView;

    private List<MS1XiaMiRankTypeInfo> mTypeList = new ArrayList<>();

    private List<BaseFragment> mFragmentList = new ArrayList<>();

    /**
     * Raised on each refresh and folded into getItemId. FragmentPagerAdapter finds cached
     * fragments by item id, so a new generation makes it create the new fragments instead of
     * reattaching old ones.
     */
    private int mFragmentGeneration = 0;

    /**
     * These fields are read by MS1XiaMiRankFragment through its activity reference once its view
     * is built.
     */
    protected MS1BindSourceResult currentBindInfo;
    protected String              did;
    public String                 mBindSourceName;
    
    protected MS1BoundUnit ms1BoundUnit = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.ms1_xiami_radio_layout);
        this.setTitle(R.string.xiami_rank);
        this.setBackWhiteVisible();
        // Runs before the adapter is attached in init, so the first adapter pass already sees the
        // cached categories.
        loadLocalFile();
        currentBindInfo = (MS1BindSourceResult) getIntent().getSerializableExtra("INTENT_DATA");
        did = getIntent().getStringExtra("INTENT_ID");
        mBindSourceName = getIntent().getStringExtra("INTENT_ACTION");
        findView();
        init();
        // Started after init so that mMyPagerAdapter and mTabsView exist when onPostExecute
        // refreshes them.
        new GetXiaMiMusicTask().execute();
    }

    private void findView() {
        mViewPager = (ViewPager) this.findViewById(R.id.pager);
        mTabsView = (PagerSlidingTabStrip) this.findViewById(R.id.tabs);
    }

    private void init() {
        mMyPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mMyPagerAdapter);
        mTabsView.setViewPager(mViewPager);
        ms1BoundUnit = MS1BoundUnit.getInstance(this);
    }

    private void loadLocalFile() {
        try {
            // An empty string skips parsing, and any exception is only logged, so the pager starts
            // with zero tabs until the network reply arrives.
            String xiamiJsonString = BLFileUtils.getStringByFile(BLStorageUtils.TEMP_PATH + File.separator + "rank");
            if(!TextUtils.isEmpty(xiamiJsonString)) {
                Gson gson = new Gson();
                MS1XiaMiRankResult xiamiResult = gson.fromJson(xiamiJsonString, MS1XiaMiRankResult.class);
                if (xiamiResult != null) {
                    mTypeList.addAll(xiamiResult.getUser_get_response().getData());
                    for (int i = 0; i < mTypeList.size(); i++) {
                        // Fragment i is built from category i, keeping both lists aligned for
                        // getPageTitle and getItem.
                        mFragmentList.add(MS1XiaMiRankFragment.newInstance(mTypeList.get(i).getItems()));
                    }
                }
            }

        }catch (Exception e){
            BLLog.i(">>>>>xiami rank", e.getMessage(), e);
        }
    }
    
    public class MyPagerAdapter extends FragmentPagerAdapter {

        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTypeList.get(position).getCategory();
        }

        @Override
        public int getCount() {
            return mTypeList.size();
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The generation sits in the high 32 bits and the position in the low bits. For
            // example, generation 1 and position 3 give 4294967299, while generation 2 and
            // position 3 give 8589934595, so no id is reused across refreshes.
            return ((long) mFragmentGeneration << 32) | position;
        }

        @Override
        public int getItemPosition(Object object) {
            // Fragments dropped from the list report POSITION_NONE, so the pager removes them
            // after notifyDataSetChanged. A kept fragment reports its current index.
            return mFragmentList.contains(object) ? mFragmentList.indexOf(object) : POSITION_NONE;
        }
    }

    class GetXiaMiMusicTask extends AsyncTask<Void, Void, MS1XiaMiRankResult>{
        @Override
        protected MS1XiaMiRankResult doInBackground(Void... params) {
            MS1TaobaoUtil util = new MS1TaobaoUtil();
            // The reply is saved under the temp path as "rank", which is the file loadLocalFile
            // reads on a later launch.
            util.setSaveFile(true, BLStorageUtils.TEMP_PATH, "rank");
            return util.getResult("alibaba.xiami.api.rank.index.get",MS1XiaMiRankResult.class);
        }

        @Override
        protected void onPostExecute(MS1XiaMiRankResult result) {
            super.onPostExecute(result);
            // A null result or an error reply leaves the cached tabs in place.
            if(result != null && result.getUser_get_response() != null
                    && result.getUser_get_response().getData() != null) {
                mTypeList.clear();;
                mTypeList.addAll(result.getUser_get_response().getData());
                mFragmentList.clear();
                // Raised before the new fragments are created so that getItemId gives them ids
                // unseen by the pager.
                mFragmentGeneration++;
                for (int i = 0; i < mTypeList.size(); i++) {
                    mFragmentList.add(MS1XiaMiRankFragment.newInstance(mTypeList.get(i).getItems()));
                }
                // The adapter is notified before the tab strip, so the strip rebuilds from the new
                // count and titles.
                mMyPagerAdapter.notifyDataSetChanged();
                mTabsView.notifyDataSetChanged();
            }
            

        }
    }
}
