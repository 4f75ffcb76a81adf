/*
 * Shows the gesture-lock switch and opens GesturePasswordSetActivity in one of three modes.
 * Whether a password is stored decides the switch image and whether the modify row appears.
 * initView re-reads it on every resume, because the set screen may have changed it. Turning the
 * lock off goes through a verification pass, and its OK result clears the stored password.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

/**
 * 描        述: 安全设置页，控制手势密码启用和禁用
 */
public class GesturePasswordActivity extends TitleActivity {

    private ImageView         mGestureEableBox;
    private LinearLayout      mModifyGestureLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.gesture_password_layout);

        setTitle(R.string.str_main_settings);
        setBackWhiteVisible();

        findView();
        setListener();
    }

    private void setListener() {
        mGestureEableBox.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(GesturePasswordActivity.this, GesturePasswordSetActivity.class);
                // With a password stored, INTENT_CODE true and INTENT_TYPE false make the set
                // screen only verify the current pattern. With none stored, neither extra is set,
                // so it opens in new-pattern mode.
                if (!TextUtils.isEmpty(AppContents.getSettingInfo().getGesturePassword())) {
                	intent.putExtra("INTENT_CODE", true);
                	intent.putExtra("INTENT_TYPE", false);
                }
                // Request code 5 is matched in onActivityResult; a new-pattern run never sets
                // RESULT_OK, so only verification reaches the clearing step.
                startActivityForResult(intent, 5);
            }
        });

        mModifyGestureLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                // Change mode: the set screen asks for the old pattern, then the new one twice.
                intent.putExtra("INTENT_TYPE", false);
                intent.setClass(GesturePasswordActivity.this, GesturePasswordSetActivity.class);
                startActivity(intent);
            }
        });
    }
    
    @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
     	super.onActivityResult(requestCode, resultCode, data);
     	if(requestCode == 5 && resultCode == RESULT_OK) {
     		// The current pattern was verified, so clearing the stored password turns the lock
     		// off.
     		AppContents.getSettingInfo().setGesturePassword(null);
     		initView();
     	}
     }
    
    @Override
	protected void onResume() {
		super.onResume();
		initView();
	}

    private void findView() {
        mGestureEableBox = (ImageView) findViewById(R.id.gesture_enable_box);
        mModifyGestureLayout = (LinearLayout) findViewById(R.id.modify_gesture_password);
    }

    private void initView() {
        if (TextUtils.isEmpty(AppContents.getSettingInfo().getGesturePassword())) {
        	mGestureEableBox.setBackgroundResource(R.drawable.switch_off);
        	mModifyGestureLayout.setVisibility(View.GONE);
		}else{
			mGestureEableBox.setBackgroundResource(R.drawable.switch_on);
			mModifyGestureLayout.setVisibility(View.VISIBLE);
		}
    }

}
