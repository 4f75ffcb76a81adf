/*
 * Lets the user move one device to another room of the current family. The family comes from
 * HomePageActivity's static field, and the device and its current room come from the intent. The
 * room list is read from the database on every onResume, so rooms added or renamed on the screens
 * opened from here show up on return. Tapping a row only changes the highlighted room. Save sends
 * DevRoomMoveTask only when the chosen room differs from the starting one, and the screen closes
 * when the task reports success.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.rm.RoomNameEditActivity;
import cn.com.broadlink.econtrol.plus.adapter.RoomSelectAdapter;
import cn.com.broadlink.econtrol.plus.common.app.DevRoomMoveTask;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class EditDevRoomActivity extends TitleActivity{

    private RoomSelectAdapter mMyRoomAdapter;
    
    /**
     * Shared with the adapter and refilled in place by queryFamilyRoomData, so the adapter keeps
     * seeing the current rooms.
     */
    private List<BLRoomInfo> mMyRoomList = new ArrayList<BLRoomInfo>();
    
    private ListView mRoomGirdView;
    
    private BLFamilyInfo      mBlFamilyInfo;
    
    private BLRoomInfo        mRoomInfo;
    
    private BLDeviceInfo      mDeviceInfo;
    
    /**
     * Starts as the device's current room; the save handler compares it against mRoomInfo by room
     * id.
     */
    private BLRoomInfo mChooseRoom = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_module_room_layout);
        setTitle(R.string.str_appliances_choose_room_please);
        setBackWhiteVisible();
        // Taken from HomePageActivity's static field rather than from the intent.
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mChooseRoom = mRoomInfo;
        findView();
        setListener();
        init();
        // Marks the starting room by id. The list is still empty at this point; onResume, which
        // runs after onCreate, fills it.
        mMyRoomAdapter.notifyDataSetChanged(mChooseRoom.getRoomId());
    }
    
    private void findView(){
        mRoomGirdView = (ListView) findViewById(R.id.room_listview);
    }
    
    private void setListener() {
        
        mRoomGirdView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position after the last room opens the room list
                if (position == mMyRoomList.size()) {
                    Intent in = new Intent();
                    in.setClass(EditDevRoomActivity.this, CloudRoomListActivity.class);
                    in.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                    startActivity(in);
                } else {
                    // Only moves the highlight; nothing is written until Save is pressed.
                    mChooseRoom = mMyRoomList.get(position);
                    mMyRoomAdapter.notifyDataSetChanged(mChooseRoom.getRoomId());
                }
            }
        });
        
        setRightButtonOnClickListener(R.string.str_common_save, -1, new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {

                // Choosing the same room leaves the screen without a move request.
                if(mChooseRoom.getRoomId().equals(mRoomInfo.getRoomId())) {
                    EditDevRoomActivity.this.back();
                } else {
                    savaDevRoomInfo();
                }

            }
        });
        
    }
    
    private void savaDevRoomInfo() {
        // The task is given the family and device. Only a success callback is set, so the screen
        // stays open when the move does not succeed.
        DevRoomMoveTask task = new DevRoomMoveTask(EditDevRoomActivity.this, mBlFamilyInfo, mDeviceInfo);
        task.setOnMoveDevRoomListener(new DevRoomMoveTask.OnMoveDevRoomListener() {
            @Override
            public void success() {
                EditDevRoomActivity.this.back();
            }
        });
        // The target room id is the task's only argument.
        task.execute(mChooseRoom.getRoomId());
    }
    
    private void init() {
        mMyRoomAdapter = new RoomSelectAdapter(this, mBlFamilyInfo, mMyRoomList);
        // A row's "more" action opens the rename screen; the new name appears after the reload in
        // onResume.
        mMyRoomAdapter.setOnItemMoreClickListener(new RoomSelectAdapter.OnItemMoreClickListener() {
            
            @Override
            public void click(BLRoomInfo roomInfo) {
                Intent intent = new Intent();
                intent.setClass(EditDevRoomActivity.this, RoomNameEditActivity.class);
                intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                intent.putExtra("INTENT_ROOM", roomInfo);
                startActivity(intent);
            }
        });
        mRoomGirdView.setAdapter(mMyRoomAdapter);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        queryFamilyRoomData();
        // Refreshes the rows after the reload, including the first fill after onCreate.
        mMyRoomAdapter.notifyDataSetChanged();
    }
    
    /***************************************************** 数据库操作 ******************************************************/
    
    private void queryFamilyRoomData() {
       
        // Without a family the list is left as it was.
        if (mBlFamilyInfo != null) {
            try {
                final FamilyRoomRelationDao relation = new FamilyRoomRelationDao(getHelper());
                // The list is cleared before the query runs, so a query that throws leaves it
                // empty; the exception is only printed.
                mMyRoomList.clear();
                mMyRoomList.addAll(relation.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()));

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }
    
}
