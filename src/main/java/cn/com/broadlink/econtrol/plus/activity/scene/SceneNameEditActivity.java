/*
 * Edits a scene name: the screen is prefilled from INTENT_NAME, and Save returns the new text as
 * INTENT_NAME with RESULT_OK. An empty name shows a toast and keeps the screen open.
 */
package cn.com.broadlink.econtrol.plus.activity.scene;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class SceneNameEditActivity extends TitleActivity {

    private InputTextView  mNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the account nickname edit layout, with its nick_name_text input as the name
        // field.
        setContentView(R.layout.account_userinfo_edit_nick_layout);
        setTitle(R.string.str_home_scene_name);
        setBackWhiteVisible();
        findView();
        setListener();
        String nameString = getIntent().getStringExtra("INTENT_NAME");
        mNameView.setText(nameString);
    }

    private void findView() {
        mNameView = (InputTextView) findViewById(R.id.nick_name_text);
    }

    private void setListener() {
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.green), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                String nameString = mNameView.getTextString();
                // Nothing is returned for an empty name, so the caller's result only arrives once
                // a non-empty name is saved.
                if(TextUtils.isEmpty(nameString)){
                    BLCommonUtils.toastShow(SceneNameEditActivity.this, R.string.str_settings_enter_place_name);
                }else {
                    Intent intent = new Intent();
                    intent.putExtra("INTENT_NAME",nameString);
                    setResult(RESULT_OK, intent);
                    back();
                }
            }
        });
    }
}
