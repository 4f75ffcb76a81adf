/*
 * Shows the Wi-Fi name received from the previous screen, takes a password, and forwards the name,
 * the password, a cached device list and a configuration code to ConfigStepActivity. Data arrives
 * and leaves as intent extras under the same keys, so the list passes through untouched. onCreate
 * binds the views first, then reads the extras, then fills the views and wires the listeners. The
 * Next tap is the only way forward, and it finishes this screen.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.view.BLPasswordEditView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.data.controller.BLDNADevice;

import java.util.ArrayList;

public class WifiPassWordActivity extends TitleActivity {

    /**
     * Passed to ConfigStepActivity under INTENT_VALUE on every forward navigation.
     */
    public static final int CONFIG_AP   = 0x0c;

    private BLPasswordEditView mPwdEdit;

    private TextView mWifiNameView;

    private String mWifiName;

    private TextView mNext;

    private ArrayList<BLDNADevice> mCacheList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_pass_word);
        // Must run before initView, which writes into mWifiNameView; reversing the order would
        // dereference a null view.
        findView();
        initData();
        initView();
        setListener();
    }

    private void initData() {
        mWifiName = getIntent().getStringExtra("INTENT_NAME");
        mCacheList = getIntent().getParcelableArrayListExtra("INTENT_ARRAY");
    }

    private void initView() {
        mWifiNameView.setText(mWifiName);
        setBackWhiteVisible();
        setTitle(getString(R.string.str_wifi_title));
    }

    private void findView() {
        mPwdEdit = (BLPasswordEditView)findViewById(R.id.pwd_edit);
        mWifiNameView = (TextView)findViewById(R.id.wifi_name);
        mNext = (TextView)findViewById(R.id.next_tv);
    }
    
    private void setListener() {
        mPwdEdit.setOnTextChangeListener(new BLPasswordEditView.BLOnTextChangedListener() {
            
            @Override
            public void onTextChanged(Editable s) {
                // Swaps the field's leading icon: one drawable while the field is empty, the
                // yellow one once any character is typed.
                if (s.length() == 0) {
                    mPwdEdit.getEtPwd().setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_wifi_password, 0, 0, 0);
                }else {
                    mPwdEdit.getEtPwd().setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_wifi_password_yellow, 0, 0, 0);
                }
            }
        });
        mNext.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                // The text is not trimmed, so a password of only spaces passes this check; only a
                // null or zero-length field shows the toast.
                if (!TextUtils.isEmpty(mPwdEdit.getEtPwd().getText())) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("INTENT_ARRAY", mCacheList);
                    intent.putExtras(bundle);
                    intent.putExtra("INTENT_NAME", mWifiName);
                    intent.putExtra("INTENT_PASSWORD", mPwdEdit.getEtPwd().getText().toString());
                    intent.putExtra("INTENT_VALUE", CONFIG_AP);
                    intent.setClass(WifiPassWordActivity.this, ConfigStepActivity.class);
                    startActivity(intent);
                    // Finishing here removes this screen from the back stack, so going back from
                    // ConfigStepActivity skips it.
                    finish();
                }else {
                    Toast.makeText(mApplication, getString(R.string.str_no_password_tip), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
