/*
 * Lets the user pick any set of weekdays and hands the choice back to the calling screen as a
 * digit string. initData decodes the incoming "INTENT_DATA" string: each digit from 1 to 7 shows
 * the checkmark image of one day, Monday through Sunday. Row clicks then toggle those images. The
 * confirm button encodes the selection in the same digit form and finishes with RESULT_OK. Two
 * pieces of state must agree, each checkmark's visibility and membership in mSelectedDayList, so
 * every toggle and the clear method update both together.
 */
package cn.com.broadlink.econtrol.plus.activity.module;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;

public class ReinventSelectWeekActivity extends TitleActivity implements View.OnClickListener{
    private RelativeLayout mMonLayout;
    private RelativeLayout mTueLayout;
    private RelativeLayout mWedLayout;
    private RelativeLayout mThurLayout;
    private RelativeLayout mFriLayout;
    private RelativeLayout mSatLayout;
    private RelativeLayout mSunLayout;
    private Button         mBtnSure;
    private ImageView      mMonImg;
    private ImageView      mTueImg;
    private ImageView      mWedImg;
    private ImageView      mThurImg;
    private ImageView      mFriImg;
    private ImageView      mSatImg;
    private ImageView      mSunImg;

    /**
     * Digit string received from the caller, such as "135" for Monday, Wednesday and Friday; null
     * or empty means no day is preselected.
     */
    private String mWeekDays;
    /**
     * All seven checkmark images in Monday-to-Sunday order, used to scan or reset every day at
     * once.
     */
    private List<ImageView> mWeekImgList = new ArrayList<ImageView>();
    /**
     * Checkmarks of the currently chosen days; its order follows click order and plays no part in
     * building the result string.
     */
    private List<ImageView> mSelectedDayList = new ArrayList<ImageView>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reinvent_select__week_layout);
        // Read before initData runs, since that method decodes it into checkmarks.
        mWeekDays = getIntent().getStringExtra("INTENT_DATA");
        findView();
        initView();
        initData();
        setListener();
    }

    private void initView() {
        setTitle(getString(R.string.str_reinvent));
        // Placeholder handler with an empty body; setListener runs later in onCreate and installs
        // the real left-button handler in its place.
        setLeftButtonOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
            }
        });

    }

    /**
     * Must run after findView, because it stores the image references that findView looks up.
     */
    private void initData() {
        mWeekImgList.add(mMonImg);
        mWeekImgList.add(mTueImg);
        mWeekImgList.add(mWedImg);
        mWeekImgList.add(mThurImg);
        mWeekImgList.add(mFriImg);
        mWeekImgList.add(mSatImg);
        mWeekImgList.add(mSunImg);
        // Cleared so the list holds only the days decoded below.
        mSelectedDayList.clear();
        if (!TextUtils.isEmpty(mWeekDays)) {
            // Each day is tested with contains, so digit order and repeats do not matter: "31"
            // selects Monday and Wednesday, and "11" adds Monday only once.
            if (mWeekDays.contains("1")) { // mon
                mMonImg.setVisibility(View.VISIBLE);
                mSelectedDayList.add(mMonImg);
            }
            if (mWeekDays.contains("2")) { // tue
                mTueImg.setVisibility(View.VISIBLE);
                mSelectedDayList.add(mTueImg);
            }
            if (mWeekDays.contains("3")) { // wed
                mWedImg.setVisibility(View.VISIBLE);
                mSelectedDayList.add(mWedImg);
            }
            if (mWeekDays.contains("4")) { // thur
                mThurImg.setVisibility(View.VISIBLE);
                mSelectedDayList.add(mThurImg);
            }
            if (mWeekDays.contains("5")) { // fri
                mFriImg.setVisibility(View.VISIBLE);
                mSelectedDayList.add(mFriImg);
            }
            if (mWeekDays.contains("6")) { // sat
                mSatImg.setVisibility(View.VISIBLE);
                mSelectedDayList.add(mSatImg);
            }
            if (mWeekDays.contains("7")) { // sun
                mSunImg.setVisibility(View.VISIBLE);
                mSelectedDayList.add(mSunImg);
            }
        }
    }

    private void findView() {
        mMonLayout = (RelativeLayout) findViewById(R.id.mon_layout);
        mMonImg = (ImageView) findViewById(R.id.mon_img);
        mTueLayout = (RelativeLayout) findViewById(R.id.tue_layout);
        mTueImg = (ImageView) findViewById(R.id.tue_img);
        mWedLayout = (RelativeLayout) findViewById(R.id.wed_layout);
        mWedImg = (ImageView) findViewById(R.id.wed_img);
        mThurLayout = (RelativeLayout) findViewById(R.id.thur_layout);
        mThurImg = (ImageView) findViewById(R.id.thur_img);
        mFriLayout = (RelativeLayout) findViewById(R.id.fri_layout);
        mFriImg = (ImageView) findViewById(R.id.fri_img);
        mSatLayout = (RelativeLayout) findViewById(R.id.sat_layout);
        mSatImg = (ImageView) findViewById(R.id.sat_img);
        mSunLayout = (RelativeLayout) findViewById(R.id.sun_layout);
        mSunImg = (ImageView) findViewById(R.id.sun_img);
        mBtnSure = (Button) findViewById(R.id.btn_sure);
    }

    private void setListener() {
        mMonLayout.setOnClickListener(this);
        mTueLayout.setOnClickListener(this);
        mWedLayout.setOnClickListener(this);
        mThurLayout.setOnClickListener(this);
        mFriLayout.setOnClickListener(this);
        mSatLayout.setOnClickListener(this);
        mSunLayout.setOnClickListener(this);

        // First press with any day checked only wipes the checkmarks; a press with nothing checked
        // calls back().
        setLeftButtonOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if(isHasSelected()){
                    clearAllSelected();
                } else {
                    back();
                }
            }
        });

        mBtnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String result = "";
                // An empty selection is rejected with a prompt and the screen stays open.
                if(mSelectedDayList.size() == 0) {
                    Toast.makeText(ReinventSelectWeekActivity.this,  R.string.please_choose, Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    Intent intent = new Intent();
                    // Days are appended in fixed Monday-to-Sunday order whatever the click order,
                    // so choosing Sunday then Monday yields "17", the same form initData reads.
                    if(mSelectedDayList.contains(mMonImg)) {
                        result += "1";
                    }
                    if(mSelectedDayList.contains(mTueImg)) {
                        result += "2";
                    }
                    if(mSelectedDayList.contains(mWedImg)) {
                        result += "3";
                    }
                    if(mSelectedDayList.contains(mThurImg)) {
                        result += "4";
                    }
                    if(mSelectedDayList.contains(mFriImg)) {
                        result += "5";
                    }
                    if(mSelectedDayList.contains(mSatImg)) {
                        result += "6";
                    }
                    if(mSelectedDayList.contains(mSunImg)) {
                        result += "7";
                    }
                    // Returned under the same "INTENT_DATA" key the screen was started with.
                    intent.putExtra("INTENT_DATA", result);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same two-step rule as the left button: with any day checked a back press only clears the
        // checkmarks, with none checked it calls back().
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if(isHasSelected()) {
                clearAllSelected();
            } else  {
                back();
            }
            // Returning true consumes the back key so the default handling does not also run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 判断是否有已经被选中的星期
     */
    private boolean isHasSelected() {
        boolean result = false;
        // Checks checkmark visibility rather than mSelectedDayList, and stops at the first visible
        // image.
        for (ImageView imageView : mWeekImgList) {
            if(imageView.getVisibility() == View.VISIBLE) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 清空所有选中的星期
     */
    private void clearAllSelected() {
        // INVISIBLE hides each mark but keeps its layout space; emptying the list afterwards keeps
        // it matched to the now hidden images.
        for (ImageView imageView : mWeekImgList) {
            imageView.setVisibility(View.INVISIBLE);
        }
        mSelectedDayList.clear();
    }

    @Override
    public void onClick(View v) {
        // Rows are told apart by their String tag; a view whose tag is missing or not a String is
        // ignored.
        if(v.getTag() != null && v.getTag() instanceof String) {
            String tag = (String) v.getTag();
            // Tags are zero-based, "0" for Monday up to "6" for Sunday, one less than the digits
            // in the result string; an unmatched tag changes nothing.
            switch (tag) {
                case "0":
                    // Each case toggles one day: a visible mark is hidden and removed from the
                    // list, a hidden one is shown and added, tying list membership to visibility.
                    if(mMonImg.getVisibility() == View.VISIBLE) {
                        mMonImg.setVisibility(View.INVISIBLE);
                        mSelectedDayList.remove(mMonImg);
                    } else {
                        mMonImg.setVisibility(View.VISIBLE);
                        mSelectedDayList.add(mMonImg);
                    }
                    break;
                case "1":
                    if(mTueImg.getVisibility() == View.VISIBLE) {
                        mTueImg.setVisibility(View.INVISIBLE);
                        mSelectedDayList.remove(mTueImg);
                    } else {
                        mTueImg.setVisibility(View.VISIBLE);
                        mSelectedDayList.add(mTueImg);
                    }
                    break;
                case "2":
                    if(mWedImg.getVisibility() == View.VISIBLE) {
                        mWedImg.setVisibility(View.INVISIBLE);
                        mSelectedDayList.remove(mWedImg);
                    } else {
                        mWedImg.setVisibility(View.VISIBLE);
                        mSelectedDayList.add(mWedImg);
                    }
                    break;
                case "3":
                    if(mThurImg.getVisibility() == View.VISIBLE) {
                        mThurImg.setVisibility(View.INVISIBLE);
                        mSelectedDayList.remove(mThurImg);
                    } else {
                        mThurImg.setVisibility(View.VISIBLE);
                        mSelectedDayList.add(mThurImg);
                    }
                    break;
                case "4":
                    if(mFriImg.getVisibility() == View.VISIBLE) {
                        mFriImg.setVisibility(View.INVISIBLE);
                        mSelectedDayList.remove(mFriImg);
                    } else {
                        mFriImg.setVisibility(View.VISIBLE);
                        mSelectedDayList.add(mFriImg);
                    }
                    break;
                case "5":
                    if(mSatImg.getVisibility() == View.VISIBLE) {
                        mSatImg.setVisibility(View.INVISIBLE);
                        mSelectedDayList.remove(mSatImg);
                    } else {
                        mSatImg.setVisibility(View.VISIBLE);
                        mSelectedDayList.add(mSatImg);
                    }
                    break;
                case "6":
                    if(mSunImg.getVisibility() == View.VISIBLE) {
                        mSunImg.setVisibility(View.INVISIBLE);
                        mSelectedDayList.remove(mSunImg);
                    } else {
                        mSunImg.setVisibility(View.VISIBLE);
                        mSelectedDayList.add(mSunImg);
                    }
                    break;
            }
        }
    }
}
