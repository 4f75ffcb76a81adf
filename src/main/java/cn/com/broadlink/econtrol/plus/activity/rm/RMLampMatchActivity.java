/*
 * Walks the user through trying candidate infrared "power" codes for a lamp on a remote-control
 * device, and once one works it passes that code to the module-adding screen. onCreate reads the
 * candidate code sets plus the device, brand, name and icon from the intent. It keeps only sets
 * that have a power function whose power value has not been seen before, and builds one ViewPager
 * page per remaining set. Pressing a page's test button sends that code in the background, and a
 * successful send reveals the reacted / no-reaction buttons. mCurTestIndex follows the visible
 * page and indexes mTestAllList, so the pages and that list must stay in the same order.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.module.AddRmSubModuleActivity;
import cn.com.broadlink.econtrol.plus.activity.product.GatewaySubProductCategoryListActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLDevCtrDataUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLLetWrapperUtil;
import cn.com.broadlink.econtrol.plus.data.BLRMConstants;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmTvCodeInfoResult;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.param.controller.BLStdControlParam;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

public class RMLampMatchActivity extends TitleActivity {
    private ImageView                           mControlAnimView;
    private TextView                            mCurAcTestHintView;
    private ImageButton                         mLastAcBtn;
    private ImageButton                         mNextAcBtn;
    private ViewPager                           mBodyViewPager;
    private Button                              mCtrSuccessBtn;
    private Button                              mCtrFailBtn;
    private LinearLayout                        mCtrResultLayout;
    private FrameLayout                         mMatchFailBtn;

    /**
     * Every candidate code set passed in by the caller; only initAllTestList reads it.
     */
    private ArrayList<RmTvCodeInfoResult>       mCodeList    = new ArrayList<RmTvCodeInfoResult>();
    /**
     * Candidate sets that contain a power function, with repeated power values removed; saveModule
     * indexes it with mCurTestIndex.
     */
    private ArrayList<RmTvCodeInfoResult>       mTestAllList = new ArrayList<RmTvCodeInfoResult>();
    /**
     * The power code of each set in mTestAllList, in the same order, one per ViewPager page.
     */
    private ArrayList<RmTvCodeInfo>             mTestCodeList = new ArrayList<RmTvCodeInfo>();
    /**
     * Function key under test; set by checkOutBtnCodeList, which onCreate calls with "power".
     */
    private String                              mCurTestBtnKey;
    /**
     * Page index of the code under test; onPageSelected keeps it equal to the selected page, and
     * the navigation handlers keep it within 0..count-1.
     */
    private int                                 mCurTestIndex;
    private BLDeviceInfo                        mDeviceInfo;
    private BLRmBrandInfo                       mBrandInfo;
    private TvAdapter                           mTvAdapter;
    /**
     * Last code handed to SendRmCodeTask; it is written on the background thread.
     */
    private RmTvCodeInfo                        mRmTvCodeInfo;
    private String                              mModuleName;
    /**
     * Counts initTestButton calls; its parity picks the button background for keys other than
     * power.
     */
    private int                                 mStepCount   = 0;
    private GestureDetector                     mGesture;
    private String                              mIconPath;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_lamp_match_layout);
        setTitle(R.string.str_devices_matching_test);
        setBackWhiteVisible();

        // INTENT_ARRAY must hold a serialized ArrayList, because initAllTestList iterates it
        // without a null check.
        mCodeList = (ArrayList<RmTvCodeInfoResult>) getIntent().getSerializableExtra("INTENT_ARRAY");
        mBrandInfo = (BLRmBrandInfo)getIntent().getSerializableExtra("INTENT_CAT");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleName = getIntent().getStringExtra("INTENT_NAME");
        mIconPath = getIntent().getStringExtra("INTENT_IMAGE_PATH");
        findView();
        setListener();

        // Order matters: mTestAllList must be filled before checkOutBtnCodeList reads it, and
        // mTestCodeList before initTestButton builds pages from it.
        initAllTestList();
        mTestCodeList.addAll(checkOutBtnCodeList("power"));
        initTestButton();
    }

    private void findView() {
        mControlAnimView = (ImageView) findViewById(R.id.control_anim_view);
        mCurAcTestHintView = (TextView) findViewById(R.id.ac_test_hint_view);
        mLastAcBtn = (ImageButton) findViewById(R.id.btn_left);
        mNextAcBtn = (ImageButton) findViewById(R.id.btn_right);
        mBodyViewPager = (ViewPager) findViewById(R.id.body_viewpager);
        mCtrSuccessBtn = (Button) findViewById(R.id.btn_control_success);
        mCtrFailBtn = (Button) findViewById(R.id.btn_control_fail);
        mCtrResultLayout = (LinearLayout) findViewById(R.id.control_result_layout);
        mMatchFailBtn = (FrameLayout) findViewById(R.id.match_fail_help_btn);
    }

    private void setListener() {
        mLastAcBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Previous acts only when not on the first page; for the power key the pager
                // moves, and onPageSelected then overwrites mCurTestIndex with the new page index.
                if (mBodyViewPager.getCurrentItem() > 0) {
                    if (mCurTestIndex > 0) {
                        mCurTestIndex--;
                    }
                    if (mCurTestBtnKey.equals("power")) {
                        mBodyViewPager.setCurrentItem(mBodyViewPager.getCurrentItem() - 1);
                    } else {
                        testNext(false);
                    }
                }
            }
        });
        mNextAcBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // onPageSelected hides this button on the last page; mCurTestIndex is capped at
                // count-1, and the page change itself comes from setCurrentItem.
                if (mBodyViewPager.getCurrentItem() < mTvAdapter.getCount()) {
                    if (mCurTestIndex < mTvAdapter.getCount() - 1) {
                        mCurTestIndex++;
                    }
                    if (mCurTestBtnKey.equals("power")) {
                        mBodyViewPager.setCurrentItem(mBodyViewPager.getCurrentItem() + 1);
                    } else {
                        testNext(false);
                    }
                }
            }
        });
        // Passing true makes onDown claim the touch, so this detector keeps receiving the pager's
        // gesture and can report a fling.
        mGesture = new GestureDetector(this, new OnGestureListener(true));

        mBodyViewPager.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Whatever the detector returns decides whether the pager's own touch handling
                // still runs for this event.
                return mGesture.onTouchEvent(event);
            }
        });

        mBodyViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int index) {
                // Any page change, by arrow, fling or fail button, resyncs the index and hides the
                // answer buttons until the new code is sent.
                mCurTestIndex = index;
                mCtrResultLayout.setVisibility(View.INVISIBLE);
                initTestStartHintView();
                if (index == 0) {
                    mLastAcBtn.setVisibility(View.INVISIBLE);
                } else {
                    mLastAcBtn.setVisibility(View.VISIBLE);
                }
                if (index == mTvAdapter.getCount() - 1) {
                    mNextAcBtn.setVisibility(View.INVISIBLE);
                } else {
                    mNextAcBtn.setVisibility(View.VISIBLE);
                }
                // The skip-matching help button appears only from the fourth page (index 3) on;
                // for example, with 5 codes it shows on pages 3 and 4.
                mMatchFailBtn.setVisibility(index < 3 || index >= mTvAdapter.getCount() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mCtrFailBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // No reaction moves to the next code while one remains; on the last page (index
                // count-1) the user is asked how to proceed instead.
                if (mBodyViewPager.getCurrentItem() < mTvAdapter.getCount() - 1) {
                    if (mCurTestIndex < mTvAdapter.getCount() - 1) {
                        mCurTestIndex++;
                    }
                    if (mCurTestBtnKey.equals("power")) {
                        mBodyViewPager.setCurrentItem(mBodyViewPager.getCurrentItem() + 1);
                    } else {
                        testNext(false);
                    }
                } else {
					BLAlert.showDilog(RMLampMatchActivity.this,
							getString(R.string.str_common_hint),
							getString(R.string.str_devices_help_match_correct_code),
							getString(R.string.str_goto_unstudy),
							getString(R.string.str_give_up_add),
							new BLDialogOnClickListener() {
								@Override
								public void onPositiveClick() {
									super.onPositiveClick();
                                    // Continues without any code; saveModule(true) records an IR
                                    // id of -1.
                                    saveModule(true);
								}

                                @Override
                                public void onNegativeClick() {
                                    super.onNegativeClick();

                                    // Opens the category list with only the device; this activity
                                    // is not finished here.
                                    Intent intentTem = new Intent();
                                    intentTem.putExtra("INTENT_DEVICE", mDeviceInfo);
                                    intentTem.setClass(RMLampMatchActivity.this, GatewaySubProductCategoryListActivity.class);
                                    startActivity(intentTem);
                                }
							});
                }
            }
        });
        mCtrSuccessBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Reacted: testNext saves the set on the current page, since the key is power.
                testNext(true);
            }
        });

        mMatchFailBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Skips matching and adds the module with no IR code.
                saveModule(true);
            }
        });

    }

    /**
     * Starts AddRmSubModuleActivity with the device, name, icon and a JSON ModuleRelationInfo.
     * When noCode is false, the set is mTestAllList at mCurTestIndex, which matches the visible
     * page because pages are built in that list's order. When noCode is true, INTENT_OBJECT is
     * null and irid is -1.
     */
    private void saveModule(boolean noCode) {
        RmTvCodeInfoResult code = null;
        if (!noCode) {
            code = mTestAllList.get(mCurTestIndex);
        }

        ModuleRelationInfo moduleRelationInfo = new ModuleRelationInfo();
        moduleRelationInfo.setIrid(code == null ? -1L : code.getIrId());
        // mBrandInfo comes from the INTENT_CAT extra and must be present here.
        moduleRelationInfo.setBrandid(mBrandInfo.getBrandid());
        moduleRelationInfo.setIrsource("BroadLink");

        Intent intentTem = new Intent();
        intentTem.putExtra("INTENT_OBJECT", code);
        intentTem.putExtra("INTENT_DEVICE", mDeviceInfo);
        // ModuleRelationInfo travels as a JSON string, not as a serializable extra.
        intentTem.putExtra("INTENT_EXTEND", JSON.toJSONString(moduleRelationInfo));
        intentTem.putExtra("INTENT_NAME", mModuleName);
        intentTem.putExtra("INTENT_ICON", mIconPath);
        intentTem.putExtra("INTENT_TYPE", 19);
        intentTem.setClass(RMLampMatchActivity.this, AddRmSubModuleActivity.class);
        startActivity(intentTem);
    }

    /**
     * Saves only when the tested key is power and the user reported a reaction; every other call
     * returns without effect.
     */
    private void testNext(boolean isMachSuccess) {
        if (mCurTestBtnKey.equals("power") && isMachSuccess) {
            saveModule(false);
        }
    }

    /**
     * Keeps the sets that have a power function, in input order. If there are none, it goes
     * straight to adding the module without a code and finishes, but onCreate still runs its
     * remaining setup, which then builds an empty pager.
     */
    private void initAllTestList() {
        for (RmTvCodeInfoResult rmTvCodeInfoResult : mCodeList) {
            if (existFuncCode(rmTvCodeInfoResult.getFunctionList(), "power")) {
                mTestAllList.add(rmTvCodeInfoResult);
            }
        }
        if (mTestAllList.size() == 0) {
            saveModule(true);
            this.finish();
            return;
        }
        // Repeated power values are dropped only after filtering, so every remaining set still has
        // a power code for checkOutBtnCodeList.
        deleteSameCodeResult();
    }

    private void initTestStartHintView() {
        mCurAcTestHintView.setText(getString(R.string.str_devices_click_button_test_lamp));
    }

    private void initTestEndHintView() {
        mCurAcTestHintView.setText(getString(R.string.str_devices_lamp_any_reaction));
    }

    /**
     * Builds one page per entry of mTestCodeList, each showing "i+1 of size" and a test button
     * tagged with that code. It then installs a new TvAdapter and selects the page at
     * mCurTestIndex.
     */
    private void initTestButton() {
        initTestStartHintView();
        mStepCount += 1;
        List<View> lists = new ArrayList<View>();

        for (int i = 0; i < mTestCodeList.size(); i++) {
            View view = getLayoutInflater().inflate(R.layout.rm_ac_test_item_layout, null);
            TextView infoView = (TextView) view.findViewById(R.id.test_ac_info_view);
            Button testBtn = (Button) view.findViewById(R.id.btn_test);
            testBtn.setTag(mTestCodeList.get(i));
            // With false, onDown does not claim the down event, so the button's click still fires;
            // a fling over the button still reaches onFling.
            final GestureDetector detector = new GestureDetector(this, new OnGestureListener(false));
            testBtn.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return detector.onTouchEvent(event);
                }
            });
            infoView.setText(getString(R.string.str_devices_codes_test, i + 1, mTestCodeList.size()));
            if (mCurTestBtnKey.equals("power")) {
                testBtn.setText(null);
                testBtn.setBackgroundResource(R.drawable.btn_rm_tv_test_selector);
            } else {
                // For keys other than power, the two button styles alternate between calls: odd
                // mStepCount uses the first style, even uses the second.
                if (mStepCount%2==1) {
                    testBtn.setText(BLRMConstants.getRmBtnNameByFuncation(this,mTestCodeList.get(i).getFunction()));
                    testBtn.setBackgroundResource(R.drawable.rm_test1_btn_selector);
                } else {
                    testBtn.setText(BLRMConstants.getRmBtnNameByFuncation(this,mTestCodeList.get(i).getFunction()));
                    testBtn.setBackgroundResource(R.drawable.rm_test2_btn_selector);
                }
            }
            testBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    RmTvCodeInfo code = (RmTvCodeInfo) v.getTag();
                    // A code with no IR bytes is reported with a toast instead of being sent.
                    if (code.getCode() == null) {
                        BLCommonUtils.toastShow(RMLampMatchActivity.this, R.string.str_err_irdata_isnull);
                    } else {
                        // The send runs off the UI thread; its result decides in onPostExecute
                        // whether the answer buttons appear.
                        new SendRmCodeTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, code);
                    }
                }
            });
            lists.add(view);
        }
        mTvAdapter = new TvAdapter(lists);
        mBodyViewPager.setAdapter(mTvAdapter);
        // The pager starts on the first page, so the previous arrow is hidden; next is shown only
        // when there is more than one code.
        if (mTestCodeList.size() == 1) {
            mLastAcBtn.setVisibility(View.INVISIBLE);
            mNextAcBtn.setVisibility(View.INVISIBLE);
        } else {
            mLastAcBtn.setVisibility(View.INVISIBLE);
            mNextAcBtn.setVisibility(View.VISIBLE);
        }
        // The answer buttons stay hidden until a send succeeds.
        mCtrResultLayout.setVisibility(View.INVISIBLE);
        mBodyViewPager.setCurrentItem(mCurTestIndex, true);
    }

    /**
     * Records btnKey as the key under test and collects from each set the first code whose
     * function equals it. A set without the key adds nothing, so indexes match mTestAllList only
     * when every set has the key, as initAllTestList guarantees for power.
     */
    private ArrayList<RmTvCodeInfo> checkOutBtnCodeList(String btnKey) {
        mCurTestBtnKey = btnKey;
        ArrayList<RmTvCodeInfo> rmTvCodeInfos = new ArrayList<RmTvCodeInfo>();
        for (RmTvCodeInfoResult rmTvCodeInfoResult : mTestAllList) {
            List<RmTvCodeInfo> allCodeList = rmTvCodeInfoResult.getFunctionList();
            for (int i = 0; i < allCodeList.size(); i++) {
                RmTvCodeInfo code = allCodeList.get(i);
                if (code.getFunction().equals(btnKey)) {
                    rmTvCodeInfos.add(code);
                    break;
                }
            }
        }
        return rmTvCodeInfos;
    }

    /**
     * Linear search for an entry whose function equals func; an empty list gives false, and
     * getFunction must not return null.
     */
    private boolean existFuncCode(List<RmTvCodeInfo> cnetentList, String func) {
        for (int i = 0; i < cnetentList.size(); i++) {
            if (cnetentList.get(i).getFunction().equals(func)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes sets whose power value already appeared in an earlier kept set, so the first set
     * with each value stays. Example: A with power 5, B with 7 and C with 5 leaves A and B. A
     * removed set adds none of its values to the seen list.
     */
    private void deleteSameCodeResult() {
        boolean isExistCode = false;
        List<RmTvCodeInfoResult> listResult = new ArrayList<RmTvCodeInfoResult>();
        List<Long> allFuncPowerCode = new ArrayList<Long>();
        for (RmTvCodeInfoResult rmTvCodeInfoResult : mTestAllList) {
            isExistCode = false;
            List<RmTvCodeInfo> allCodeList = rmTvCodeInfoResult.getFunctionList();
            for (RmTvCodeInfo code : allCodeList) {
                if ("power".equals(code.getFunction())) {
                    // contains compares with equals, so matching power values count as repeats
                    // even when they are different Long objects.
                    if (allFuncPowerCode.contains(code.getValue())) {
                        isExistCode = true;
                    }
                }
            }
            if (isExistCode) {
                listResult.add(rmTvCodeInfoResult);
                continue;
            }

            for (RmTvCodeInfo code : allCodeList) {
                if ("power".equals(code.getFunction())) {
                    allFuncPowerCode.add(code.getValue());
                }
            }
        }
        if (listResult.size() > 0) {
            mTestAllList.removeAll(listResult);
        }
    }

    /**
     * Pager adapter over a fixed list of prebuilt pages; each view is its own key, so
     * isViewFromObject compares identity.
     */
    private class TvAdapter extends PagerAdapter {

        private List<View> list;

        public TvAdapter(List<View> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the same prebuilt view every time; destroyItem removes it first, so it never
            // has two parents.
            container.addView(list.get(position));
            return list.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    /**
     * Sends one IR code to the device while a busy animation runs; a null result means every
     * attempt failed.
     */
    private class SendRmCodeTask extends AsyncTask<RmTvCodeInfo, Void, BLStdControlResult> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mControlAnimView.setVisibility(View.VISIBLE);
            ((AnimationDrawable) mControlAnimView.getDrawable()).start();
        }

        @Override
        protected BLStdControlResult doInBackground(RmTvCodeInfo... codeInfos) {
            mRmTvCodeInfo = codeInfos[0];
            // The IR bytes are turned into a hex string for the standard control call, built once
            // and reused for each attempt.
            BLStdControlParam params = BLDevCtrDataUtils.rmIrControl(BLCommonUtils.bytesToHexString(mRmTvCodeInfo.getCode()));
            // Up to three attempts to send the IR code
            for (int i = 0; i < 3; i++) {
                // Each attempt targets the device's pid and did; a null or unsuccessful result
                // falls through to the next try.
                BLStdControlResult result = BLLetWrapperUtil.dnaCtrl(mDeviceInfo.getPid(), mDeviceInfo.getDid(), null, params);

                if (result != null && result.succeed()) {
                    return result;
                }
            }
            // All three attempts failed.
            return null;
        }

        @Override
        protected void onPostExecute(BLStdControlResult result) {
            super.onPostExecute(result);
            // The animation is hidden and stopped in both outcomes.
            mControlAnimView.setVisibility(View.INVISIBLE);
            ((AnimationDrawable) mControlAnimView.getDrawable()).stop();
            // The reacted/no-reaction buttons appear only after a send that succeeded.
            if (result == null) {
                // Failure: keep the prompt to press the test button, and keep the answer buttons
                // hidden.
                mCtrResultLayout.setVisibility(View.INVISIBLE);
                initTestStartHintView();
                return;
            }
            // Success: ask whether the lamp reacted.
            mCtrResultLayout.setVisibility(View.VISIBLE);
            initTestEndHintView();
        }
    }

    /**
     * Turns horizontal flings into page steps; the pager uses it with isCanDown true and each test
     * button with false.
     */
    private class OnGestureListener extends GestureDetector.SimpleOnGestureListener {
        private boolean isCanDown;

        public OnGestureListener(boolean isCandown) {
            this.isCanDown = isCandown;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down is what lets the pager's detector follow the rest of the
            // gesture.
            if (isCanDown) {
                return true;
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A leftward fling of more than 120 px at a horizontal speed above 200 px/s means
            // next; for example, from x=400 to x=250 at 500 px/s moves forward one page.
            if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
                if (mBodyViewPager.getCurrentItem() < mTvAdapter.getCount()) {
                    if (mCurTestIndex < mTvAdapter.getCount() - 1) {
                        mCurTestIndex++;
                    }
                    if (mCurTestBtnKey.equals("power")) {
                        mBodyViewPager.setCurrentItem(mBodyViewPager.getCurrentItem() + 1);
                    } else {
                        testNext(false);
                    }
                }
            } else if (e2.getX() - e1.getX() > 120 && Math.abs(velocityX) > 200) {
                if (mBodyViewPager.getCurrentItem() > 0) {
                    if (mCurTestIndex > 0) {
                        mCurTestIndex--;
                    }
                    if (mCurTestBtnKey.equals("power")) {
                        mBodyViewPager.setCurrentItem(mBodyViewPager.getCurrentItem() - 1);
                    } else {
                        testNext(false);
                    }
                }
            }
            // Returning false means the fling never consumes the event by itself.
            return false;
        }
    }
}
