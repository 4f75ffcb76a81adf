/*
 * Form for entering a radio station name and stream address and storing them as a custom channel
 * in the local database. If the screen is started with a serialized MS1NetRadioInfo under
 * "INTENT_ACTION", the fields are prefilled from it. Saving then writes back to that same object,
 * so createOrUpdate edits the existing entry; without one a new object is created on save. The
 * title-bar save button validates both fields before writing.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.db.dao.MS1NetRadioInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.MS1NetRadioInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.sql.SQLException;

public class MS1AddCustomRadioActivity extends TitleActivity {

    private EditText          mRadioNameView;
    private EditText          mRadioUrlView;

    private MS1NetRadioInfo   m1NetSourceInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms1_add_custom_radio_layout);
        setBackWhiteVisible();
        setTitle(R.string.add_radio_address);
        // Null when adding a new station, non-null when editing one.
        m1NetSourceInfo = (MS1NetRadioInfo) getIntent().getSerializableExtra("INTENT_ACTION");
        findView();
        setListener();
        initView();
    }

    private void findView() {
        mRadioNameView = (EditText) findViewById(R.id.radio_name_view);
        mRadioUrlView = (EditText) findViewById(R.id.radio_url_view);
    }

    private void setListener() {
        // Saving proceeds only when checkInputMessage passes.
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_green_nor_color), new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (checkInputMessage()) {
                    saveRadio();
                }
            }
        });
    }

    private void initView() {
        if (m1NetSourceInfo != null) {
            mRadioNameView.setText(m1NetSourceInfo.getChannelName());
            mRadioUrlView.setText(m1NetSourceInfo.getChannelAddress());
        }
    }

    private void saveRadio() {
        try {
            MS1NetRadioInfoDao dao = new MS1NetRadioInfoDao(getHelper());
            if (m1NetSourceInfo == null) {
                m1NetSourceInfo = new MS1NetRadioInfo();
            }
            m1NetSourceInfo.setChannelName(mRadioNameView.getText().toString());
            // The typed name is stored as both the display name and the English name.
            m1NetSourceInfo.setChannelEnName(mRadioNameView.getText().toString());
            m1NetSourceInfo.setChannelAddress(mRadioUrlView.getText().toString());
            // Marks the entry as user-defined, replacing any type it had before.
            m1NetSourceInfo.setChannelType(MS1Constat.NetRadioId.CUSTOM);
            dao.createOrUpdate(m1NetSourceInfo);
            back();
            // Reached only after createOrUpdate returns; a SQLException skips both leaving and the
            // success toast, so the form stays open with its input.
            BLCommonUtils.toastShow(this, R.string.save_success);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private boolean checkInputMessage() {
        // The name is checked before the address, so with both blank only the name prompt appears.
        // Text is not trimmed, so input of only spaces passes.
        if (TextUtils.isEmpty(mRadioNameView.getText().toString())) {
            BLCommonUtils.toastShow(this, R.string.input_radio_name);
            return false;
        } else if (TextUtils.isEmpty(mRadioUrlView.getText().toString())) {
            BLCommonUtils.toastShow(this, R.string.input_radio_url);
            return false;
        } else {
            return true;
        }
    }

}
