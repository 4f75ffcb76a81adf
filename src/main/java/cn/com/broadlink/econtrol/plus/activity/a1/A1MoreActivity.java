/*
 * Settings screen for a single device that arrives as the INTENT_DEVICE extra. It shows the module
 * name and the room found through the family-device relation, and opens screens to rename the
 * device (request 6), change its room (request 5) or check its firmware. An OK result from either
 * child screen redraws the labels; a rename also reloads the device and module. On back, it
 * returns the current device with RESULT_OK so the caller can pick up a rename.
 */
package cn.com.broadlink.econtrol.plus.activity.a1;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.DevFirmwareVersionActivity;
import cn.com.broadlink.econtrol.plus.activity.DeviceNameEditActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.imagelib.service.PicHttpMethod;
import cn.com.broadlink.econtrol.plus.activity.module.EditModuleRoomActivity;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

public class A1MoreActivity extends TitleActivity{
	
	private RelativeLayout mDevLayout;
	private RelativeLayout mRoomLayout;
	private TextView mRoomNameView;
	private TextView mDevNameView;
	private Button mFwUpdateBtn;
	
	private BLModuleInfo mModuleInfo;
	private BLRoomInfo mBLRoomInfo;
	private BLDeviceInfo mDevInfo;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a1_more_layout);
        setTitle(R.string.str_main_settings);
        setBackWhiteVisible();
        
        // The extra is required: mDevInfo is dereferenced at once to load the matching module
        // info.
        mDevInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleInfo = PicHttpMethod.getModuleInfo(this, mDevInfo.getDid());
        findView();
        setListener();
    }

    private void findView() {
    	mDevLayout = (RelativeLayout) findViewById(R.id.module_layout);
    	mRoomLayout = (RelativeLayout) findViewById(R.id.layout_user_room);
    	mRoomNameView = (TextView) findViewById(R.id.user_room_view);
    	mDevNameView = (TextView) findViewById(R.id.dev_name_layout);
    	mFwUpdateBtn = (Button) findViewById(R.id.btn_fw_update);
    }
    
    private void setListener(){
    	
    	mDevLayout.setOnClickListener(new OnSingleClickListener() {
			
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_ID", mDevInfo.getDid());
                intent.setClass(A1MoreActivity.this, DeviceNameEditActivity.class);
                // Request code 6 is the one onActivityResult treats as a rename.
                startActivityForResult(intent, 6);
            }
        });
    	
    	mRoomLayout.setOnClickListener(new OnSingleClickListener() {
			
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_DEVICE", mDevInfo);
                intent.putExtra("INTENT_MODULE", mModuleInfo);
                // This is null until initView has found a room for the device.
                intent.putExtra("INTENT_ROOM", mBLRoomInfo);
                intent.setClass(A1MoreActivity.this, EditModuleRoomActivity.class);
                // Request code 5 causes only a redraw; the room is queried again in initView.
                startActivityForResult(intent, 5);
            }
        });
    	
        mFwUpdateBtn.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_ID", mDevInfo.getDid());
                intent.setClass(A1MoreActivity.this, DevFirmwareVersionActivity.class);
                startActivity(intent);
            }
        });
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 6) {
                // The rename screen must return the updated device under INTENT_DEVICE, and the
                // module is reloaded for its new name.
                mDevInfo = (BLDeviceInfo) data.getSerializableExtra("INTENT_DEVICE");
                mModuleInfo = PicHttpMethod.getModuleInfo(this, mDevInfo.getDid());
            }

            // Runs for any OK result, so a room change also refreshes the room label.
            initView();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on every return to the screen, so the labels pick up changes made in the child
        // screens.
        initView();
    }

    private void initView() {
    	
    	
    	 mDevNameView.setText(mModuleInfo.getName());
    	 try {
             FamilyDeviceRelationDao familyDeviceRelationDao = new FamilyDeviceRelationDao(getHelper());
             // Queried again on each call. If no room is found, the label keeps its previous text.
             mBLRoomInfo = familyDeviceRelationDao.queryDeviceRoom(mDevInfo.getDid());

             if (mBLRoomInfo != null) {
                 mRoomNameView.setText(mBLRoomInfo.getName());
             }
         } catch (Exception e) {
             e.printStackTrace();
         }
    	
    }
    
    @Override
    protected void back() {
        Intent intent = new Intent();
        // Hands back the possibly renamed device so the caller does not show a stale name.
        intent.putExtra("INTENT_DEVICE", mDevInfo);
        setResult(RESULT_OK, intent);
        super.back();
    }
}
