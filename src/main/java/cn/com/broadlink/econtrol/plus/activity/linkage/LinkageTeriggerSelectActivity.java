/*
 * Opens AddLinkageByAttrActivity from a single button and closes itself once that screen returns
 * RESULT_OK, so a finished linkage also leaves this screen. A trigger-type list dialog is defined
 * as well, and its characteristic item opens the same attribute screen.
 */
package cn.com.broadlink.econtrol.plus.activity.linkage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;

public class LinkageTeriggerSelectActivity extends TitleActivity {

    private Button mTiggerSelectBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.linkage_tigger_select_layout);
        setTitle(R.string.str_addlinkage);
        setBackWhiteVisible();

        findView();

        setlistener();

    }

    private void findView() {
        mTiggerSelectBtn = (Button) findViewById(R.id.bt_addevent);
    }

    /**
     * Every launch uses request code 5.
     */
    private <T> void toActivity(Class<T> clazz) {
        Intent intent = new Intent();
        intent.setClass(LinkageTeriggerSelectActivity.this, clazz);
        startActivityForResult(intent, 5);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request code is not checked, so any OK result closes this screen; cancelled or other
        // results keep it open.
        if (Activity.RESULT_OK == resultCode) {
            back();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void setlistener() {
        mTiggerSelectBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toActivity(AddLinkageByAttrActivity.class);
            }
        });
    }

    private void selectLinkageTiggerAlert() {

        String[] items = new String[] { getString(R.string.str_time), getString(R.string.str_characteristic),
                getString(R.string.str_location) };

        BLListAlert.showAlert(LinkageTeriggerSelectActivity.this, getString(R.string.str_addtrigger), items,
            new BLListAlert.OnItemClickLister() {

                @Override
                public void onClick(int index) {

                    // Only index 1 (characteristic) starts a screen; indexes 0 and 2 do nothing.
                    switch (index) {
                        case 0:
                            break;
                        case 1:
                            toActivity(AddLinkageByAttrActivity.class);
                            break;
                        case 2:
                            break;
                    }
                }
            });

    }
}
