/*
 * Offers repeat-day choices, every day, workdays, weekend or a custom set, and returns the chosen
 * digit string to the caller in INTENT_DATA. The current string arrives in the same extra, and
 * setReinventTime marks the matching row or shows the custom days. Every row goes to the single
 * onClick, which tells rows apart by their String view tags. Preset rows return at once; the
 * custom row opens ReinventSelectWeekActivity, and onActivityResult forwards its string back to
 * this activity's own caller, so the two screens finish as a chain.
 */
package cn.com.broadlink.econtrol.plus.activity.module;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;

public class ReinventActivity extends TitleActivity implements View.OnClickListener {

    private RelativeLayout mEveryDayLayout;

    private ImageView mEveryDayImg;

    private RelativeLayout mWorkDayLayout;

    private ImageView mWorkDayImg;

    private RelativeLayout mWeekDayLayout;

    private ImageView mWeekdayImg;

    private RelativeLayout mSelfDefineLayout;

    private TextView mSelfDefineTimeView;

    private ImageView mSelfDefineImg;

    /**
     * Digit string of selected weekdays, 1 for Monday through 7 for Sunday; null when the caller
     * supplied none.
     */
    private String   mReinventTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reinvent_layout);

        mReinventTime = getIntent().getStringExtra("INTENT_DATA");

        findView();
        initView();
        setListener();

    }

    private void findView() {
        mEveryDayLayout = (RelativeLayout) findViewById(R.id.every_day_layout);
        mEveryDayImg = (ImageView) findViewById(R.id.every_day_img);
        mWorkDayLayout = (RelativeLayout) findViewById(R.id.work_day_layout);
        mWorkDayImg = (ImageView) findViewById(R.id.work_day_img);
        mWeekDayLayout = (RelativeLayout) findViewById(R.id.week_day_layout);
        mWeekdayImg = (ImageView) findViewById(R.id.weekday_img);
        mSelfDefineLayout = (RelativeLayout) findViewById(R.id.self_define_layout);
        mSelfDefineTimeView = (TextView) findViewById(R.id.self_define_time);
        mSelfDefineImg = (ImageView) findViewById(R.id.self_define_img);
    }

    private void initView() {
        this.setBackWhiteVisible();
        this.setTitle(getString(R.string.str_reinvent));

        setReinventTime();

    }

    private void setListener() {
        mEveryDayLayout.setOnClickListener(this);
        mWorkDayLayout.setOnClickListener(this);
        mWeekDayLayout.setOnClickListener(this);
        mSelfDefineLayout.setOnClickListener(this);
    }

    private void setReinventTime() {
        // With no current value no row is marked.
        if (TextUtils.isEmpty(mReinventTime)) {
            return;
        }

        // Exact preset strings mark their row's check image; any other string is treated as a
        // custom set.
        if (mReinventTime.equals("1234567")) {
            mEveryDayImg.setVisibility(View.VISIBLE);
        } else if (mReinventTime.equals("12345")) {
            mWorkDayImg.setVisibility(View.VISIBLE);
        } else if (mReinventTime.equals("67")) {
            mWeekdayImg.setVisibility(View.VISIBLE);
        } else {
            // Each digit 1 to 7 present appends its weekday name in fixed Monday-to-Sunday order,
            // with 、 between names, so 246 gives Tuesday、Thursday、Saturday.
            String shortName = "";
            if (mReinventTime.contains("1")) {
                shortName = shortName + getString(R.string.str_common_monday);
            }

            if (mReinventTime.contains("2")) {
                if (TextUtils.isEmpty(shortName)) {
                    shortName = shortName + getString(R.string.str_common_tuesday);
                } else {
                    shortName = shortName + "、" + getString(R.string.str_common_tuesday);
                }
            }

            if (mReinventTime.contains("3")) {
                if (TextUtils.isEmpty(shortName)) {
                    shortName = shortName + getString(R.string.str_common_wednesday);
                } else {
                    shortName = shortName + "、" + getString(R.string.str_common_wednesday);
                }
            }

            if (mReinventTime.contains("4")) {
                if (TextUtils.isEmpty(shortName)) {
                    shortName = shortName + getString(R.string.str_common_thursday);
                } else {
                    shortName = shortName + "、" + getString(R.string.str_common_thursday);
                }
            }

            if (mReinventTime.contains("5")) {
                if (TextUtils.isEmpty(shortName)) {
                    shortName = shortName + getString(R.string.str_common_friday);
                } else {
                    shortName = shortName + "、" + getString(R.string.str_common_friday);
                }
            }

            if (mReinventTime.contains("6")) {
                if (TextUtils.isEmpty(shortName)) {
                    shortName = shortName + getString(R.string.str_common_saturday);
                } else {
                    shortName = shortName + "、" + getString(R.string.str_common_saturday);
                }
            }

            if (mReinventTime.contains("7")) {
                if (TextUtils.isEmpty(shortName)) {
                    shortName = shortName + getString(R.string.str_common_sunday);
                } else {
                    shortName = shortName + "、" + getString(R.string.str_common_sunday);
                }
            }

            mSelfDefineTimeView.setText(shortName);

            // The custom check image shows only when at least one digit from 1 to 7 was found, so
            // a string such as 0 or 8 leaves the custom row unmarked.
            if (TextUtils.isEmpty(shortName)) {
                mSelfDefineImg.setVisibility(View.INVISIBLE);
            } else {
                mSelfDefineImg.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(final View v) {
        // Rows are told apart by their String tags 0 to 3; a view without a String tag is ignored.
        if (v.getTag() != null && v.getTag() instanceof String) {
            String tag = (String) v.getTag();
            Intent intent = new Intent();
            switch (tag) {
                case "0":
                    // The check image is shown just before finish, and the result carries the
                    // preset string.
                    mEveryDayImg.setVisibility(View.VISIBLE);
                    intent.putExtra("INTENT_DATA", "1234567");
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                case "1":
                    mWorkDayImg.setVisibility(View.VISIBLE);
                    intent.putExtra("INTENT_DATA", "12345");
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                case "2":
                    mWeekdayImg.setVisibility(View.VISIBLE);
                    intent.putExtra("INTENT_DATA", "67");
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                case "3":
                    // The current day string is passed on so the week picker can start from it;
                    // this activity stays open until that picker returns.
                    intent.putExtra("INTENT_DATA", mReinventTime);
                    intent.setClass(ReinventActivity.this, ReinventSelectWeekActivity.class);
                    startActivityForResult(intent, 1);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result from the week picker is forwarded unchanged to this activity's caller and this
        // screen closes, so the custom choice reaches the effective-time screen in one step.
        if (requestCode == 1 && data != null) {
            String reinventTime = data.getStringExtra("INTENT_DATA");
            Intent intent = new Intent();
            intent.putExtra("INTENT_DATA", reinventTime);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

}
