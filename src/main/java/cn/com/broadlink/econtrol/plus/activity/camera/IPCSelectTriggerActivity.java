/*
 * Lets the user pick which camera event triggers a CameraIFTTT rule and returns the edited rule to
 * the caller. onCreate reads the rule from the "IFTTT" extra. Each of three rows opens a
 * two-option list, and choosing an option writes a main class and a value into that same object.
 * finishForResult then sends the object back with result code 1. The rule must be present in the
 * intent, since every option handler writes to it.
 */
package cn.com.broadlink.econtrol.plus.activity.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.http.data.CameraIFTTT;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class IPCSelectTriggerActivity extends TitleActivity {

    private RelativeLayout mLayoutMove;
    private RelativeLayout mLayoutLight;
    private RelativeLayout mLayoutMotion;

    /**
     * Rule passed in by the caller, edited in place and returned whole, so fields not set here
     * keep their incoming values.
     */
    private CameraIFTTT mIFTTT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.camera_select_trigger_layout);

        setBackWhiteVisible();
        setTitle(R.string.select_trigger_condition_title);

        mIFTTT = (CameraIFTTT) getIntent().getSerializableExtra("IFTTT");

        findView();
        setListener();
    }

    private void findView() {
        mLayoutMove = (RelativeLayout) findViewById(R.id.layout_move);
        mLayoutLight = (RelativeLayout) findViewById(R.id.layout_light);
        mLayoutMotion = (RelativeLayout) findViewById(R.id.layout_motion);
    }

    private void setListener() {
        mLayoutMove.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLListAlert.showAlert(IPCSelectTriggerActivity.this, getString(R.string.choose_pir),
                        getResources().getStringArray(R.array.camera_pir_array),
                        new BLListAlert.OnItemClickLister() {
                            @Override
                            public void onClick(int index) {
                                // This row uses main class 10003; its first option stores 1 and
                                // its second stores 0.
                                mIFTTT.setMainClass(10003);
                                switch (index) {
                                    case 0:
                                        mIFTTT.setValue(1);
                                        break;
                                    case 1:
                                        mIFTTT.setValue(0);
                                        break;
                                }
                                // Any pick ends the screen, so only one trigger is set per visit;
                                // an index other than 0 or 1 would leave the value as it came in.
                                finishForResult();
                            }
                        });
            }
        });


        mLayoutLight.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLListAlert.showAlert(IPCSelectTriggerActivity.this, getString(R.string.choose_light),
                        getResources().getStringArray(R.array.camera_light_array),
                        new BLListAlert.OnItemClickLister() {
                            @Override
                            public void onClick(int index) {
                                // This row reverses the order: its first option stores 0 and its
                                // second stores 1.
                                mIFTTT.setMainClass(10004);
                                switch (index) {
                                    case 0:
                                        mIFTTT.setValue(0);
                                        break;
                                    case 1:
                                        mIFTTT.setValue(1);
                                        break;
                                }
                                finishForResult();
                            }
                        });
            }
        });

        mLayoutMotion.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                BLListAlert.showAlert(IPCSelectTriggerActivity.this, getString(R.string.choose_motion),
                        getResources().getStringArray(R.array.camera_move_array),
                        new BLListAlert.OnItemClickLister() {
                            @Override
                            public void onClick(int index) {
                                // Same ordering as the first row, with main class 10002.
                                mIFTTT.setMainClass(10002);
                                switch (index) {
                                    case 0:
                                        mIFTTT.setValue(1);
                                        break;
                                    case 1:
                                        mIFTTT.setValue(0);
                                        break;
                                }
                                finishForResult();
                            }
                        });
            }
        });
    }

    /**
     * The caller receives result code 1 with the edited rule under the "IFTTT" key.
     */
    private void finishForResult() {
        Intent intent = new Intent();
        intent.putExtra("IFTTT", mIFTTT);
        setResult(1, intent);
        back();
    }
}
