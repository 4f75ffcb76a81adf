/*
 * Hosts a two-tab search screen with a search field, and swaps an album fragment or a voice
 * fragment into the body area. onCreate reads the bound-source name, binding info and device id
 * from the intent and reads the device IMEI once. It then sets up the listeners, opens the soft
 * keyboard after a short delay and shows the album tab. Every tab change goes through
 * switchFragment, which restyles the two tab buttons, puts a fresh fragment in place and records
 * the page in mCurrentPage. Several fields are public, so other classes can read them.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.ms1.MS1BoundUnit;
import cn.com.broadlink.econtrol.plus.http.data.MS1BindSourceResult;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.Timer;
import java.util.TimerTask;

public class MS1XimaSearchActivity extends TitleActivity {

    public EditText mSearchView;

    private Button mAlbumButton;

    private Button mVoiceButton;

    private Button mCancelButton;

    /**
     * ALBUM and VOICE are the switch keys in switchFragment and the only values that mCurrentPage
     * holds.
     */
    public final int ALBUM = 1;

    public final int VOICE = 2;

    /**
     * This starts equal to ALBUM, matching the album fragment that onCreate shows first.
     */
    private int mCurrentPage = 1;

    public MS1BoundUnit mXiamiBoundUnit;

    protected String did;

    protected MS1BindSourceResult currentBindInfo;

    public String mBindSourceName;

    public String mIemiString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms1_xima_search_layout);
        setBackWhiteVisible();
        setTitle(R.string.ximalaya);
        mXiamiBoundUnit = MS1BoundUnit.getInstance(this);
        mBindSourceName = getIntent().getStringExtra("INTENT_ACTION");
        currentBindInfo = (MS1BindSourceResult) getIntent().getSerializableExtra("INTENT_DATA");
        did = getIntent().getStringExtra("INTENT_ID");
        // The IMEI is read once here and kept in a public field.
        mIemiString = getIMEI();
        findView();
        setListener();
        showInputMethod();
        switchFragment(ALBUM);
    }

    private void findView() {

        mSearchView = (EditText) findViewById(R.id.search_view);
        mAlbumButton = (Button) findViewById(R.id.btn_special);
        mVoiceButton = (Button) findViewById(R.id.btn_voice);
        mCancelButton = (Button) findViewById(R.id.btn_cancel);
    }

    private void setListener() {

        mCancelButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {

                finish();
            }
        });
        mAlbumButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {

                // Tapping the tab that is already selected is ignored, so its fragment is not
                // recreated.
                if (mCurrentPage != ALBUM) {
                    switchFragment(ALBUM);
                }
            }
        });

        mVoiceButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {

                if (mCurrentPage != VOICE) {
                    switchFragment(VOICE);
                }
            }
        });

        mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // On the keyboard's search action with empty text, the listener returns true,
                // which consumes the action and changes nothing. With text, it rebuilds the album
                // fragment even if that tab is already open, then returns false.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (TextUtils.isEmpty(v.getText().toString())) {
                        return true;
                    }
                    switchFragment(ALBUM);
                }
                return false;
            }
        });
    }

    private void switchFragment(int currentPage) {

        switchButtonImge(currentPage);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        switch (currentPage) {
        case ALBUM:
            // Each switch creates a new fragment instance. replace removes whatever fragment was
            // in body_layout, so no fragment state carries over between switches.
            transaction.replace(R.id.body_layout, new XimaSearchAlbumFragment());
            break;
        case VOICE:
            transaction.replace(R.id.body_layout, new XimaSearchVoiceFragment());
            break;
        default:
            break;
        }
        transaction.commit();
        // The page is recorded after the commit, so the "already selected" check in the tab
        // listeners compares against the tab last shown.
        mCurrentPage = currentPage;
    }

    /**
     * 改变切换按钮的背景图
     */
    private void switchButtonImge(int position) {

        // The two buttons are checked separately. Only the button that matches position gets the
        // pressed background and white text, and any other value leaves both buttons in the normal
        // style.
        if (position == ALBUM) {
            mAlbumButton.setBackgroundResource(R.drawable.ms1_btn_xiami_left_pre);
            mAlbumButton.setTextColor(getResources().getColor(R.color.bl_white));
        } else {
            mAlbumButton.setBackgroundResource(R.drawable.ms1_btn_xiami_left);
            mAlbumButton.setTextColor(getResources().getColor(R.color.ms1_text_black));
        }

        if (position == VOICE) {
            mVoiceButton.setBackgroundResource(R.drawable.ms1_btn_xiami_right_pre);
            mVoiceButton.setTextColor(getResources().getColor(R.color.bl_white));
        } else {
            mVoiceButton.setBackgroundResource(R.drawable.ms1_btn_xiami_right);
            mVoiceButton.setTextColor(getResources().getColor(R.color.ms1_text_black));
        }
    }

    private void showInputMethod() {
        // The task runs once, 500 ms after it is scheduled, on the Timer's own thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) MS1XimaSearchActivity.this
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mSearchView, 0);
                // Cancelling the timer after its single run lets the timer's thread end.
                timer.cancel();
            }

        }, 500);
    }

    private String getIMEI() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

}
