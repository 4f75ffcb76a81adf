/*
 * Shows support contacts: tapping the number opens the dialer with it filled in, and tapping the
 * email opens a mail composer. The email address is chosen by BLCommonUtils.isZh.
 */
package cn.com.broadlink.econtrol.plus.activity.product;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

//联系售后服务的界面，
public class ContactServiceActivity extends TitleActivity {

    /**
     * Dialled through a tel: URI with ACTION_DIAL, which only fills in the dialer, so no call
     * permission is needed.
     */
    private static final String PHONE_NUM = "000-0000-000";
    
    /**
     * Address used when isZh returns false.
     */
    private static final String PHONE_EMAIL_EN = "support@helpdesk.example";
    
    /**
     * Address used when isZh returns true.
     */
    private static final String PHONE_EMAIL = "support@helpdesk-cn.example";
    private TextView mServiceNumTV, mServiceEmail;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackWhiteVisible();
        setContentView(R.layout.layout_contact_service);
        
        findView();
        setListener();
        
        setTitle(getString(R.string.str_devices_device_config_contact));
    }
    
    private void findView() {
        mServiceNumTV = (TextView) findViewById(R.id.service_num);
        mServiceEmail = (TextView) findViewById(R.id.service_email);
    }

    private void setListener() {
        mServiceNumTV.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // 打开拨号界面
                Intent it = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+PHONE_NUM));
                // Starts the dialer in a new task.
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
            }
        });
        mServiceEmail.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // 打开一个邮件的界面。
                Intent intent;
                // Chooses the address when the tap happens, not when the screen is created.
                if (BLCommonUtils.isZh(getApplicationContext())) {
                    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+PHONE_EMAIL));
                } else { 
                    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+PHONE_EMAIL_EN));
                }
                
                // With ACTION_SENDTO and a mailto: URI, only apps that handle mailto links are
                // offered.
                startActivity(intent);
            }
        });
    }
  

}
