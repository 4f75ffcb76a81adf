/*
 * Collects the names for a TC panel being added: a module name, one to three line names chosen by
 * type 15, 16 or 17, and a room, then passes them to RMTcConfigActivity. onCreate reads the family
 * from HomePageActivity and the room, product and type from intent extras, builds the views, and
 * runs initName, which groups the family's existing module names into mNameMap by base name and
 * trailing number. onResume reloads the family's rooms from the database each time the screen
 * returns and picks a room again. Save runs checkContent, and only on success does toActivity
 * forward every value.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.family.CloudRoomListActivity;
import cn.com.broadlink.econtrol.plus.adapter.RoomSelectAdapter;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.ProductInfoResult;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 添加TC智控面板 名称编辑
 */
public class RMTcNameEditActivity extends TitleActivity {

    private EditText          mModuleNameView;

    /**
     * Line name inputs in line order; which are visible and which are required depends on mType.
     */
    private EditText          mLine1NameView;
    private EditText          mLine2NameView;
    private EditText          mLine3NameView;

    private LinearLayout      mLine2Layout;
    private LinearLayout      mLine3Layout;

    private ListView          mRoomListView;

    // and for room list
    private List<BLRoomInfo>  mMyRoomList          = new ArrayList<BLRoomInfo>();
    /**
     * Created once in initView over mMyRoomList; queryRoomList refills that same list object in
     * place, so the adapter never needs to be replaced.
     */
    private RoomSelectAdapter mMyRoomAdapter;

    private BLFamilyInfo      mBlFamilyInfo;

    /**
     * Room passed in as INTENT_ROOM, possibly null; it is matched against listed rooms only by
     * room id.
     */
    private BLRoomInfo        mRoomInfo;
    /**
     * Room sent on save; null until queryRoomList finds a room, and checkContent refuses to save
     * while it is null.
     */
    private BLRoomInfo        mSelectRoom;

    private ProductInfoResult.ProductDninfo mProductinfo;

    private int               mType;

    /**
     * Maps a base name (the module name minus a trailing space-separated number) to the numbers
     * seen with it, e.g. "Lamp 2" and "Lamp" give "Lamp" -> [2, 0]; filled once by initName.
     */
    private HashMap<String, List<Integer>> mNameMap = new HashMap<String, List<Integer>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_tc_name_edit_layout);

        setTitle(R.string.str_devices_tc_panel);
        this.setBackWhiteVisible();

        // The family comes from a static field of HomePageActivity, not from the intent; its id
        // scopes every module and room query on this screen.
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mProductinfo = (ProductInfoResult.ProductDninfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        mType = getIntent().getIntExtra("INTENT_TYPE", 0);

        // Order matters: views must be found before listeners and initView use them, and initView
        // creates mMyRoomAdapter, which onResume uses right after onCreate.
        findView();
        setListener();
        initName();
        initView();
    }

    private void findView() {
        mModuleNameView = (EditText) findViewById(R.id.module_name_view);
        mLine1NameView = (EditText) findViewById(R.id.line_1_view);
        mLine2NameView = (EditText) findViewById(R.id.line_2_view);
        mLine3NameView = (EditText) findViewById(R.id.line_3_view);

        mLine2Layout = (LinearLayout) findViewById(R.id.line_2_layout);
        mLine3Layout = (LinearLayout) findViewById(R.id.line_3_layout);

        mRoomListView = (ListView) findViewById(R.id.room_listview);
    }

    private void setListener() {
        mRoomListView.setOnItemClickListener(new OnSingleItemClickListener() {

            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // The row one past the last room is not a room; it opens CloudRoomListActivity for
                // this family instead of changing the selection.
                if (position == mMyRoomList.size()) {
                    Intent intent = new Intent();
                    intent.setClass(RMTcNameEditActivity.this, CloudRoomListActivity.class);
                    intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                    RMTcNameEditActivity.this.startActivity(intent);
                } else {
                    mSelectRoom = mMyRoomList.get(position);
                    // Only the adapter is told of the new pick; the room list itself is not
                    // reloaded until the next onResume.
                    mMyRoomAdapter.notifyDataSetChanged(mSelectRoom.getRoomId(), mType);
                }
            }
        });

        // 保存按钮
        this.setRightButtonOnClickListener(R.string.str_common_save,
                this.getResources().getColor(R.color.bl_gree_selector), new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        String moduleName = mModuleNameView.getText().toString();
                        if (checkContent(moduleName)) {
                            toActivity();
                        }
                    }
                });
    }

    private boolean checkContent(String moduleName) {
        if (mSelectRoom == null) {
            BLCommonUtils.toastShow(this, R.string.str_appliances_choose_room_please);
            return false;
        }

        String line1Name = mLine1NameView.getText().toString();
        String line2Name = mLine2NameView.getText().toString();
        String line3Name = mLine3NameView.getText().toString();

        if (TextUtils.isEmpty(line1Name)) {
            BLCommonUtils.toastShow(this, R.string.str_devices_enter_first_way_switch_name);
            return false;
        }

        if (TextUtils.isEmpty(line2Name) && (mType == 16 || mType == 17)) {
            BLCommonUtils.toastShow(this, R.string.str_devices_enter_second_way_switch_name);
            return false;
        }

        if (TextUtils.isEmpty(line3Name) && mType == 17) {
            BLCommonUtils.toastShow(this, R.string.str_devices_enter_third_way_switch_name);
            return false;
        }
        return true;
    }

    private void toActivity() {
        // Always three entries in line order, including the text of lines hidden for this type.
        String lineName[] = new String[] { mLine1NameView.getText().toString(),
                mLine2NameView.getText().toString(), mLine3NameView.getText().toString() };

        Intent intent = new Intent();
        intent.putExtra("INTENT_ROOM", mSelectRoom);
        intent.putExtra("INTENT_OBJECT", mProductinfo);
        intent.putExtra("INTENT_TYPE", mType);
        intent.putExtra("INTENT_ARRAY", lineName);
        intent.putExtra("INTENT_NAME", mModuleNameView.getText().toString());
        // The INTENT_DEVICE extra this screen received is forwarded unchanged to the next screen.
        intent.putExtra("INTENT_DEVICE", getIntent().getSerializableExtra("INTENT_DEVICE"));
        intent.setClass(RMTcNameEditActivity.this, RMTcConfigActivity.class);
        RMTcNameEditActivity.this.startActivity(intent);
    }

    private void initView() {
        // Rows hidden here are the same ones checkContent does not require for the type.
        if (mType == 15) {
            mLine2Layout.setVisibility(View.GONE);
            mLine3Layout.setVisibility(View.GONE);
        } else if (mType == 16) {
            mLine3Layout.setVisibility(View.GONE);
        }

        // The module name starts as the product's name and stays editable.
        mModuleNameView.setText(mProductinfo.getName());

        mMyRoomAdapter = new RoomSelectAdapter(RMTcNameEditActivity.this, mBlFamilyInfo, mMyRoomList);
        // The per-room more action opens RoomNameEditActivity for that room; the room list shown
        // here is refreshed when onResume reloads it.
        mMyRoomAdapter.setOnItemMoreClickListener(new RoomSelectAdapter.OnItemMoreClickListener() {

            @Override
            public void click(BLRoomInfo roomInfo) {
                Intent intent = new Intent();
                intent.setClass(RMTcNameEditActivity.this, RoomNameEditActivity.class);
                intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                intent.putExtra("INTENT_ROOM", roomInfo);
                RMTcNameEditActivity.this.startActivity(intent);
            }
        });
        mRoomListView.setAdapter(mMyRoomAdapter);
    }

    private void initName() {
        try {
            BLModuleInfoDao moduleDao = new BLModuleInfoDao(getHelper());
            List<BLModuleInfo> moduleList = moduleDao.queryFamilyAllModuleList(mBlFamilyInfo.getFamilyId());

            String name = "";
            String baseName = "";
            int number = 0;
            // Splits each name at its last space: "Hall Lamp 3" gives base "Hall Lamp" and 3;
            // "Lamp" and "Lamp x" both give base "Lamp" and 0, and a trailing space leaves an
            // empty number text that also falls back to 0.
            for (int i = 0; i < moduleList.size(); i++) {
                name = moduleList.get(i).getName();
                int lastIndex = name.lastIndexOf(" ");

                if (lastIndex != -1) {
                    baseName = name.substring(0, lastIndex);
                    String num = name.substring(lastIndex + 1, name.length());
                    try {
                        number = Integer.parseInt(num);
                    } catch (Exception e) {
                        number = 0;
                    }
                } else {
                    baseName = name;
                    number = 0;
                }

                // Numbers are appended, not merged, so two modules named "Lamp 2" give "Lamp" ->
                // [2, 2].
                List<Integer> list = mNameMap.get(baseName);
                if (list == null) {
                    list = new ArrayList<Integer>();
                }
                list.add(number);
                mNameMap.put(baseName, list);
            }

        } catch (SQLException e) {
            // On a database error the map keeps whatever was added before the failure, and the
            // screen still opens.
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        queryRoomList();

        // Passes the room id, or null so the adapter can mark no row.
        mMyRoomAdapter.notifyDataSetChanged(mSelectRoom != null ? mSelectRoom.getRoomId() : null, mType);
    }

    private void queryRoomList() {
        try {
            FamilyRoomRelationDao relationDao = new FamilyRoomRelationDao(getHelper());

            // Refilled in place because mMyRoomAdapter holds this same list.
            mMyRoomList.clear();
            mMyRoomList.addAll(relationDao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()));

            // Selection rule: a room whose id matches INTENT_ROOM wins on every reload, even over
            // a room the user picked. Otherwise an earlier pick stays, taken from the reloaded
            // list, while it is still there, and with no pick the first room is taken. An empty
            // list clears the selection.
            BLRoomInfo lastSelect = mSelectRoom;
            mSelectRoom = null;
            // Example: rooms [A, B, C], INTENT_ROOM is C and the user had picked A: at i=0 A is
            // taken, at i=2 the match with C replaces it and the loop breaks, so C is selected.
            for (int i = 0; i < mMyRoomList.size(); i++) {
                if (mRoomInfo != null && mMyRoomList.get(i).getRoomId().equals(mRoomInfo.getRoomId())) {
                    mSelectRoom = mMyRoomList.get(i);
                    break;
                }
                if (lastSelect != null && mMyRoomList.get(i).getRoomId().equals(lastSelect.getRoomId())) {
                    mSelectRoom = mMyRoomList.get(i);
                }
            }

            // Falls back to the first room only when neither INTENT_ROOM nor the earlier pick
            // matched.
            if (mMyRoomList.size() > 0) {
                if (mSelectRoom == null) {
                    mSelectRoom = mMyRoomList.get(0);
                }
            }
            mMyRoomAdapter.notifyDataSetChanged(mSelectRoom != null ? mSelectRoom.getRoomId() : null, mType);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
