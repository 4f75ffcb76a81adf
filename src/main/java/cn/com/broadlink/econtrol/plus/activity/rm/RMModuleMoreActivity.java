/*
 * Edits an existing remote-control module: its name, icon, room, the on/off flag of a linked
 * channel module, and the per-line names of multi-line panel types 15, 16 and 17. onCreate takes
 * the module from the intent and the family from HomePageActivity, then fills the views from the
 * local database. Each onResume reloads the room list and re-picks the selected room. Save runs
 * checkContent and then checkContentNotChange, and starts SavaModuleInfoTask only when something
 * differs. That task sends signed, encrypted cloud edits in a fixed order, stops at the first
 * error, and passes each new family version to the next request. The views, mIconPath, mSelectRoom
 * and mBlFamilyInfo's version are shared by these steps; after a successful save the module row is
 * written locally and returned to the caller.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.family.CloudRoomListActivity;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.UpdateTypeBean;
import cn.com.broadlink.econtrol.plus.activity.imagelib.service.PicHttpMethod;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.broadlink.econtrol.plus.adapter.RoomSelectAdapter;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.common.rm.RmSendIrCodeUtils;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyRoomRelationDao;
import cn.com.broadlink.econtrol.plus.db.dao.ModuleRelationInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleParam;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.ModuleNameEditParam;
import cn.com.broadlink.econtrol.plus.http.data.ModuleRelationEditParam;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UpdateModuleflagParam;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import com.alibaba.fastjson.JSON;
import com.broadlink.lib.imageloader.core.assist.FailReason;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RMModuleMoreActivity extends TitleActivity {

    /**
     * Request code for the image library screen, matched in onActivityResult; the room-creation
     * screen uses the literal request code 5 instead.
     */
    private static final int EDIT_ICON                = 4;
    private InputTextView    mNameView;
    private ListView         mRoomListView;
    private BLModuleInfo     mModuleInfo;
    private BLFamilyInfo     mBlFamilyInfo;
    private RoomSelectAdapter mMyRoomAdapter;
    /**
     * Rooms shown by mMyRoomAdapter; queryRoomList clears and refills this same list object, and a
     * click at the position equal to its size is treated as the add-room row.
     */
    private List<BLRoomInfo> mMyRoomList          = new ArrayList<BLRoomInfo>();
    /**
     * Room the module is saved into; null until queryRoomList finds a match, and checkContent
     * refuses to save while it is null.
     */
    private BLRoomInfo       mSelectRoom;
    /**
     * Id of a room just created in CloudRoomListActivity; the next queryRoomList selects it and
     * then clears it.
     */
    private String           mNewCreatRoomId;
    private LinearLayout     mRoomLayout;
    private ImageView        mChannelModuleEnableView;
    private LinearLayout     mIconContent;
    private RelativeLayout   mIconLayout;
    private ImageView        mIconImage;
    /**
     * Icon path to save, starting as the module's own path and replaced by the image library
     * result; volatile because SavaModuleInfoTask reads it on a worker thread while the UI thread
     * writes it.
     */
    private volatile String  mIconPath;
    private BLImageLoaderUtils mBlImageLoaderUtils;

    private LinearLayout mTcNameLayout;
    /**
     * Name of line one of a panel module; used for types 15, 16 and 17, and copied by
     * controlBtnList onto that line's on and off buttons.
     */
    private EditText mLine1NameView;
    /* rm 2路面板、3路面板二位设备的第二路名称 */
    private LinearLayout mLine2Layout;
    private EditText mLine2NameView;
    /* rm 3路面板设备的第三路名称 */
    private LinearLayout mLine3Layout;
    private EditText mLine3NameView;
    /**
     * Test buttons that send a line's stored on and off codes through testTcCode; for types 15, 16
     * and 17, initView hides the button of each line that type shows.
     */
    private TextView mLine1TestBtn;
    private TextView mLine2TestBtn;
    private TextView mLine3TestBtn;
    
    /**
     * Sender from RmSendIrCodeUtils.getInstance, used by testTcCode and LampCurtainTest to send
     * stored codes to the module's device id.
     */
    private RmSendIrCodeUtils mRmSendIrCodeUtils;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_common_add_layout);
        setTitle(R.string.str_main_settings);
        setBackWhiteVisible();
        
        // initData must run first, because initView reads the module it loads. initView needs the
        // views found by findView.
        initData();
        findView();
        initView();
        setListener();
        initRoomView();
    }
    
    private void initData () {
        mRmSendIrCodeUtils = RmSendIrCodeUtils.getInstance(this);
        // The caller must pass the module under "INTENT_MODEL"; initView and the save path call
        // its getters without a null check.
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        // The family comes from HomePageActivity's static field, so its version is shared with
        // that screen and updated in place after each successful cloud edit.
        mBlFamilyInfo = HomePageActivity.mBlFamilyInfo;
        if (mModuleInfo != null) {
            // With no module the icon path stays null, and checkContent then asks the user to
            // choose an icon.
            mIconPath = mModuleInfo.getIconPath();
        } else {
            mIconPath = null;
        }
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
        // mMyRoomList is still empty here; queryRoomList fills it and onResume refreshes the
        // adapter.
        mMyRoomAdapter = new RoomSelectAdapter(this, mBlFamilyInfo, mMyRoomList);
        mMyRoomAdapter.setOnItemMoreClickListener(new RoomSelectAdapter.OnItemMoreClickListener() {
            @Override
            public void click(BLRoomInfo roomInfo) {
                Intent intent = new Intent();
                intent.setClass(RMModuleMoreActivity.this, RoomNameEditActivity.class);
                intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                intent.putExtra("INTENT_ROOM", roomInfo);
                startActivity(intent);
            }
        });
    }
    
    private void findView () {
        mNameView = (InputTextView) findViewById(R.id.module_name_view);
        mRoomListView = (ListView) findViewById(R.id.room_listview);
        mRoomLayout = (LinearLayout) findViewById(R.id.room_layout);
        mTcNameLayout = (LinearLayout) findViewById(R.id.tc_name_layout);
        mLine2Layout = (LinearLayout) findViewById(R.id.line_2_layout);
        mLine3Layout = (LinearLayout) findViewById(R.id.line_3_layout);
        mLine1NameView = (EditText) findViewById(R.id.line_1_view);
        mLine2NameView = (EditText) findViewById(R.id.line_2_view);
        mLine3NameView = (EditText) findViewById(R.id.line_3_view);
        mLine1TestBtn = (TextView) findViewById(R.id.btn_tc_1_test);
        mLine2TestBtn = (TextView) findViewById(R.id.btn_tc_2_test);
        mLine3TestBtn = (TextView) findViewById(R.id.btn_tc_3_test);
        mChannelModuleEnableView = (ImageView) findViewById(R.id.channel_module_enable_view);
        mIconContent = (LinearLayout) findViewById(R.id.module_icon);
        mIconLayout = (RelativeLayout) findViewById(R.id.module_icon_content);
        mIconImage = (ImageView) findViewById(R.id.module_icon_content_img);
        // The icon row is shown even with no icon path, so an icon can be chosen, because
        // checkContent requires one before Save.
        mIconContent.setVisibility(View.VISIBLE);
    }
    
    private void initView () {
        // The name is limited to 50 characters and prefilled with the module's current name, which
        // checkContentNotChange later compares against.
        mNameView.setMaxLength(50);
        mNameView.getEditText().setTextColor(getResources().getColor(R.color.bl_black_color));
        mNameView.setText(mModuleInfo.getName());
        mRoomListView.setAdapter(mMyRoomAdapter);
        // Type 14 hides the room picker, but Save still needs mSelectRoom, which queryRoomList
        // sets from the module's own room id.
        if (mModuleInfo.getType() == 14) {
            mRoomLayout.setVisibility(View.GONE);
        } else {
            mRoomLayout.setVisibility(View.VISIBLE);
            try {
                // Looks up the channel module linked to this one and mirrors its flag on the
                // switch: flag 2 shows the off image, any other flag shows the on image.
                ModuleRelationInfo assistModuleRelationInfo = new ModuleRelationInfoDao(getHelper())
                        .queryStbChannelModule(mModuleInfo.getModuleId());
                if (assistModuleRelationInfo != null) {
                    BLModuleInfo module = new BLModuleInfoDao(getHelper())
                            .queryForId(assistModuleRelationInfo.getModuleId());
                    if (module != null) {
                        mChannelModuleEnableView
                                .setImageResource(module.getFlag() == 2 ? R.drawable.switch_off : R.drawable.switch_on);
                        // The tag keeps the flag as an Integer; the switch listener flips it
                        // between 0 and 2, and Save compares it with the stored flag. With no
                        // linked module the tag stays unset.
                        mChannelModuleEnableView.setTag(module.getFlag());
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        /* 初始化tc控制面板名称输入框 */
        try {
            BLRmButtonInfoDao rmBtnInfoDao = new BLRmButtonInfoDao(getHelper());
            // Types 15, 16 and 17 show one, two and three line-name rows, each prefilled from that
            // line's "line_N_on" button; any other type hides the whole panel block.
            if (mModuleInfo.getType() == 15) {
                mLine1TestBtn.setVisibility(View.GONE);
                mTcNameLayout.setVisibility(View.VISIBLE);
                mLine2Layout.setVisibility(View.GONE);
                mLine3Layout.setVisibility(View.GONE);
                // Only the "on" button's name is read, because controlBtnList writes one name to
                // both the on and the off button of a line.
                BLRmButtonInfo line1OnButtonInfo = rmBtnInfoDao
                        .queryBtnInfoByFuncation(mModuleInfo.getModuleId(), "line_1_on");
                if (line1OnButtonInfo != null) {
                    mLine1NameView.setText(line1OnButtonInfo.getName());
                }
            } else if (mModuleInfo.getType() == 16) {
                mLine1TestBtn.setVisibility(View.GONE);
                mLine2TestBtn.setVisibility(View.GONE);
                mTcNameLayout.setVisibility(View.VISIBLE);
                mLine3Layout.setVisibility(View.GONE);
                BLRmButtonInfo line1OnButtonInfo = rmBtnInfoDao
                        .queryBtnInfoByFuncation(mModuleInfo.getModuleId(), "line_1_on");
                BLRmButtonInfo line2OnButtonInfo = rmBtnInfoDao
                        .queryBtnInfoByFuncation(mModuleInfo.getModuleId(), "line_2_on");
                if (line1OnButtonInfo != null) {
                    mLine1NameView.setText(line1OnButtonInfo.getName());
                }
                if (line2OnButtonInfo != null) {
                    mLine2NameView.setText(line2OnButtonInfo.getName());
                }
                
            } else if (mModuleInfo.getType() == 17) {
                mLine1TestBtn.setVisibility(View.GONE);
                mLine2TestBtn.setVisibility(View.GONE);
                mLine3TestBtn.setVisibility(View.GONE);
                mTcNameLayout.setVisibility(View.VISIBLE);
                BLRmButtonInfo line1OnButtonInfo = rmBtnInfoDao
                        .queryBtnInfoByFuncation(mModuleInfo.getModuleId(), "line_1_on");
                BLRmButtonInfo line2OnButtonInfo = rmBtnInfoDao
                        .queryBtnInfoByFuncation(mModuleInfo.getModuleId(), "line_2_on");
                BLRmButtonInfo line3OnButtonInfo = rmBtnInfoDao
                        .queryBtnInfoByFuncation(mModuleInfo.getModuleId(), "line_3_on");
                if (line1OnButtonInfo != null) {
                    mLine1NameView.setText(line1OnButtonInfo.getName());
                }
                if (line2OnButtonInfo != null) {
                    mLine2NameView.setText(line2OnButtonInfo.getName());
                }
                if (line3OnButtonInfo != null) {
                    mLine3NameView.setText(line3OnButtonInfo.getName());
                }
            } else {
                // Non-panel types hide the block, and checkContent skips the line-name checks for
                // them.
                mTcNameLayout.setVisibility(View.GONE);
                
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }        
    }

    /**
     * Draws mIconPath into the icon view through the shared image loader. A null bitmap or a load
     * failure both fall back to the default module icon. It runs once at start and again after a
     * new icon is picked.
     */
    private void initRoomView() {
        if (mModuleInfo != null) {
            mBlImageLoaderUtils.displayImage(mIconPath, mIconImage, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);
                    if (loadedImage != null) {
                        ((ImageView) view).setImageBitmap(loadedImage);
                    } else {
                        ((ImageView) view).setImageResource(R.drawable.default_module_icon);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);
                    ((ImageView) view).setImageResource(R.drawable.default_module_icon);
                }
            });
        }
    }
        
    private void setListener () {
        mRoomListView.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, final int position, long id) {
                // The row after the last room opens room creation with request code 5; the new id
                // comes back in onActivityResult, and the following onResume selects it.
                if (position == mMyRoomList.size()) {
                    Intent intent = new Intent();
                    intent.setClass(RMModuleMoreActivity.this, CloudRoomListActivity.class);
                    intent.putExtra("INTENT_FAMILY_ID", mBlFamilyInfo.getFamilyId());
                    startActivityForResult(intent, 5);
                } else {
                    // Tapping the room already selected does nothing. Another room asks for
                    // confirmation and then changes only the local selection; the cloud move
                    // happens on Save. Example: the module is in room A, the user taps B and
                    // confirms, so mSelectRoom becomes B. On Save the room ids differ and
                    // moduleRoomEdit runs.
                    if (mSelectRoom == null || !mSelectRoom.getRoomId().equals(mMyRoomList.get(position).getRoomId())) {
                        BLAlert.showDilog(RMModuleMoreActivity.this, R.string.str_common_hint,
                                R.string.str_device_rm_control_move_hint, R.string.str_device_move,
                                R.string.str_common_cancel, new BLDialogOnClickListener() {
                                    @Override
                                    public void onPositiveClick() {
                                        super.onPositiveClick();
                                        // position is final so that this later dialog callback
                                        // reads the row that was tapped.
                                        mSelectRoom = mMyRoomList.get(position);
                                        mMyRoomAdapter.notifyDataSetChanged(mSelectRoom.getRoomId(), mModuleInfo
                                                .getType());
                                    }
                                });
                    }
                }
            }
        });
        /* tc 控制测试按钮监听 */
        mLine1TestBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // The line number picks which pair of "line_N_on" and "line_N_off" codes
                // testTcCode sends.
                testTcCode(1);
            }
        });
        mLine2TestBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                testTcCode(2);
            }
        });
        mLine3TestBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                testTcCode(3);
            }
        });
        
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_gree_selector),
                new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        // Validation runs first, so mSelectRoom and mIconPath are set when
                        // checkContentNotChange reads them. An unchanged form just closes the
                        // screen without any request.
                        if (checkContent()) {
                            if (checkContentNotChange()) {
                                back();
                            } else {
                                if (mModuleInfo.getType() == 12) {
                                    // For type 12 the switch's tag is passed as the second task
                                    // parameter, and doInBackground compares it with the stored
                                    // channel flag.
                                    Integer flag = (Integer) mChannelModuleEnableView.getTag();
                                    new SavaModuleInfoTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,
                                            mModuleInfo, flag);
                                } else {
                                    // Other types pass only the module, so doInBackground never
                                    // reads a second parameter for them.
                                    new SavaModuleInfoTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,
                                            mModuleInfo);
                                }
                            }
                        }
                    }
                });
        mChannelModuleEnableView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Only the view changes here: tag 0 becomes 2 with the off image, and 2 or an
                // unset tag becomes 0 with the on image. Example: the stored flag is 2 and the
                // user taps once, so the tag becomes 0; Save then sees 0 differ from 2 and sends a
                // flag change.
                if (Integer.valueOf(0).equals(mChannelModuleEnableView.getTag())) {
                    mChannelModuleEnableView.setImageResource(R.drawable.switch_off);
                    mChannelModuleEnableView.setTag(2);
                } else {
                    mChannelModuleEnableView.setImageResource(R.drawable.switch_on);
                    mChannelModuleEnableView.setTag(0);
                }
            }
        });
        mIconLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The image library gets update command 1, the module id and id type "1"; on
                // RESULT_OK it returns the chosen path under "INTENT_PHONE".
                UpdateTypeBean bean = new UpdateTypeBean();
                bean.setUpdateCmd(1);
                if (mModuleInfo != null) {
                    bean.setId(mModuleInfo.getModuleId());
                }
                bean.setIdType(String.valueOf(1));
                Intent intent = new Intent(RMModuleMoreActivity.this, ImageLibMainActivity.class);
                intent.putExtra("imagelib_update_cmd", bean);
                startActivityForResult(intent, EDIT_ICON);
            }
        });
    }
    
    /**
     * Flips the linked channel module's flag straight away, without Save, by starting
     * EditStbChannelTask. Nothing runs when there is no relation or no module row, and a database
     * error is only logged.
     */
    private void setChannelModuleEnable() {
        try {
            ModuleRelationInfo assistModuleRelationInfo = new ModuleRelationInfoDao(getHelper())
                    .queryStbChannelModule(mModuleInfo.getModuleId());
            if (assistModuleRelationInfo != null) {
                BLModuleInfo module = new BLModuleInfoDao(getHelper())
                        .queryForId(assistModuleRelationInfo.getModuleId());
                if (module != null) {
                    EditStbChannelTask task = new EditStbChannelTask();
                    task.execute(new BLModuleInfo[] { module });
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 测试TC控制面板某一路按钮的码
     */
    private void testTcCode (int line) {
        try {
            BLRmButtonInfoDao rmBtnInfoDao = new BLRmButtonInfoDao(getHelper());
            List<BLRmButtonCodeInfo> codeinfoList = null;
            if (line == 1) {
                codeinfoList = rmBtnInfoDao
                        .queryBtnIrCodeListByFuncation(mModuleInfo.getModuleId(), "line_1_on");
                // The off codes are appended after the on codes, so one test press sends on and
                // then off.
                codeinfoList.addAll(rmBtnInfoDao
                        .queryBtnIrCodeListByFuncation(mModuleInfo.getModuleId(), "line_1_off"));
            } else if (line == 2) {
                codeinfoList = rmBtnInfoDao
                        .queryBtnIrCodeListByFuncation(mModuleInfo.getModuleId(), "line_2_on");
                codeinfoList.addAll(rmBtnInfoDao
                        .queryBtnIrCodeListByFuncation(mModuleInfo.getModuleId(), "line_2_off"));
            } else {
                codeinfoList = rmBtnInfoDao
                        .queryBtnIrCodeListByFuncation(mModuleInfo.getModuleId(), "line_3_on");
                codeinfoList.addAll(rmBtnInfoDao
                        .queryBtnIrCodeListByFuncation(mModuleInfo.getModuleId(), "line_3_off"));
            }
            // With no stored codes nothing is sent and no message is shown, unlike
            // LampCurtainTest.
            if (codeinfoList != null && !codeinfoList.isEmpty()) {
                mRmSendIrCodeUtils.execute(mModuleInfo.getDid(), codeinfoList);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns true only when none of the values Save would send differ: the channel flag for type
     * 12, the icon path, the name and the room. Panel types always get false, because their line
     * names are not compared and must be sent each time.
     */
    private boolean checkContentNotChange() {
        boolean channelFlag = true;
        if (mModuleInfo.getType() == 12) {
            try {
                ModuleRelationInfo assistModuleRelationInfo = new ModuleRelationInfoDao(getHelper())
                        .queryStbChannelModule(mModuleInfo.getModuleId());
                if (assistModuleRelationInfo != null) {
                    BLModuleInfo channelModule = new BLModuleInfoDao(getHelper())
                            .queryForId(assistModuleRelationInfo.getModuleId());
                    if (channelModule != null) {
                        // Any difference between the switch's tag and the stored flag means the
                        // flag has to be sent.
                        if ((Integer) mChannelModuleEnableView.getTag() != channelModule.getFlag()) {
                            channelFlag = false;
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        boolean iconFlag = true;
        if (mModuleInfo != null) {
            iconFlag = mIconPath.equals(mModuleInfo.getIconPath());
        }
        boolean nameFlag = mNameView.getTextString().equals(mModuleInfo.getName());
        // mSelectRoom is non-null here because the save listener calls checkContent first, and
        // checkContent returns false on a null room.
        boolean roomFlag = mSelectRoom.getRoomId().equals(mModuleInfo.getRoomId());
        // isRmTCModule forces a save for panel modules even when every other value matches.
        boolean notTcModule = !BLModuleType.isRmTCModule(mModuleInfo.getType());
        return channelFlag && iconFlag && nameFlag && roomFlag && notTcModule;
    }
    
    /**
     * Checks the room, then the icon, then the name, then the panel line names, in that order. It
     * shows a message for the first missing value and returns false.
     */
    private boolean checkContent() {
        if (mSelectRoom == null) {
            BLCommonUtils.toastShow(this, R.string.str_appliances_choose_room_please);
            return false;
        }

        if (mIconPath == null) {
            BLCommonUtils.toastShow(this, R.string.str_appliances_choose_icon_please);
            return false;
        }

        if (TextUtils.isEmpty(mNameView.getTextString())) {
            BLCommonUtils.toastShow(this, R.string.str_settings_enter_place_name);
            return false;
        }
        /* TC控制面板名称检查 */
        if (BLModuleType.isRmTCModule(mModuleInfo.getType())) {
            String line1Name = mLine1NameView.getText().toString();
            String line2Name = mLine2NameView.getText().toString();
            String line3Name = mLine3NameView.getText().toString();
            if (TextUtils.isEmpty(line1Name)) {
                BLCommonUtils.toastShow(this, R.string.str_devices_enter_first_way_switch_name);
                return false;
            }
            // Line two is required only for types 16 and 17, and line three only for type 17.
            // Example: type 16 with line one "A" and line two empty shows the second-name message
            // and returns false.
            if (TextUtils.isEmpty(line2Name)) {
                if (mModuleInfo.getType() == 16
                        || mModuleInfo.getType() == 17) {
                    BLCommonUtils.toastShow(this, R.string.str_devices_enter_second_way_switch_name);
                    return false;
                }
            }
            if (TextUtils.isEmpty(line3Name)) {
                if (mModuleInfo.getType() == 17) {
                    BLCommonUtils.toastShow(this, R.string.str_devices_enter_third_way_switch_name);
                    return false;
                }
            }
        }
        
        return true;
    }
    /**
     * Sends the name, the room and the whole renamed button list in one request. It returns null
     * when no timestamp or key can be fetched.
     */
    private FamilyEditResult updateTcModuleInfo(String name) {
        /* 更新名字、房间、面板按钮名称 */
        FamilyEditResult result = null;
        RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(this);
        if (timestampResult == null || timestampResult.getError() != 0) {
            return result;
        }        
        
        // Built before the request so the same renamed list is both sent and, on success, written
        // locally.
        List<BLRmButtonInfo> moduleBtnList = controlBtnList();
        
        CreateModuleParam param = new CreateModuleParam();
        param.setUserid(AppContents.getUserInfo().getUserId());
        param.setVersion(mBlFamilyInfo.getVersion());
        ModuleInfo moduleInfoParam = new ModuleInfo();
        moduleInfoParam.setModuleid(mModuleInfo.getModuleId());
        moduleInfoParam.setFamilyid(mBlFamilyInfo.getFamilyId());
        moduleInfoParam.setModuletype(mModuleInfo.getType());
        // The task's moduleInfo is this same mModuleInfo object, so when the icon changed,
        // doInBackground has already set this to mIconPath.
        moduleInfoParam.setIcon(mModuleInfo.getIconPath());
        moduleInfoParam.setFollowdev(mModuleInfo.getFollowDev());
        moduleInfoParam.setName(name);
        moduleInfoParam.setRoomid(mSelectRoom.getRoomId());
        ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
        moduleContent.setDid(mModuleInfo.getDid());
        // The button list, with its codes, is sent as a JSON string inside the module content for
        // the module's device.
        moduleContent.setContent(JSON.toJSONString(moduleBtnList));
        moduleInfoParam.getModuledev().add(moduleContent);
        param.setModuleinfo(moduleInfoParam);
        param.setMovetype(1);
        // The selected room is sent both in the module info and as newroomid, with move type 1.
        param.setNewroomid(mSelectRoom.getRoomId());
        
        String json = JSON.toJSONString(param);
        // The JSON body is AES-encrypted with the key that came with the timestamp.
        byte[] encryptBody = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
        
        // The header signature is an MD5 of the JSON, a fixed constant, the timestamp and the user
        // id, so it matches only this exact body.
        UserHeadParam headParam = new UserHeadParam(timestampResult.getTimestamp(),BLEncryptUtils.MD5String(json + "YOUR_CLOUD_MD5_KEY" + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
        headParam.setLoginsession(AppContents.getUserInfo().getSession());
        headParam.setUserid(AppContents.getUserInfo().getUserId());
        headParam.setFamilyid(mBlFamilyInfo.getFamilyId());        
        
        result = new FamilyHttpPostAccesser(this).execute(BLApiUrls.Family.EDIT_MODULE_INFO_AND_ROOM(), mBlFamilyInfo.getFamilyId(), headParam, 
                encryptBody, FamilyEditResult.class);
       
        // On success the new family version is stored before the local button rows are updated, so
        // later requests in the chain carry it.
        if (result != null && result.getError() == 0) {
            mBlFamilyInfo.setVersion(result.getVersion());
            mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
            createOrUpdateBtnList(moduleBtnList);
        }
        return result;
    }
    
    /**
     * Loads the module's buttons with their codes and renames each line's on and off button to
     * that line's text; other buttons keep their names. If the query fails, the list comes back
     * empty.
     */
    private List<BLRmButtonInfo> controlBtnList() {
        String line1Name = mLine1NameView.getText().toString();
        String line2Name = mLine2NameView.getText().toString();
        String line3Name = mLine3NameView.getText().toString();
        List<BLRmButtonInfo> btnList = new ArrayList<BLRmButtonInfo>();
        try {
            BLRmButtonInfoDao rmBtnInfoDao = new BLRmButtonInfoDao(getHelper());
            btnList.addAll(rmBtnInfoDao.queryBtnlistWithCode(mModuleInfo.getModuleId()));
            for (BLRmButtonInfo blRmButtonInfo : btnList) {
                // Example: line one reads "Hall", so both "line_1_on" and "line_1_off" are named
                // "Hall"; a button named for no line keeps its name.
                if (blRmButtonInfo.getFunction().equals("line_1_on")|| blRmButtonInfo.getFunction().equals("line_1_off")) {
                    blRmButtonInfo.setName(line1Name);
                    continue;
                }
                if (blRmButtonInfo.getFunction().equals("line_2_on")|| blRmButtonInfo.getFunction().equals("line_2_off")) {
                    blRmButtonInfo.setName(line2Name);
                    continue;
                }
                if (blRmButtonInfo.getFunction().equals("line_3_on")|| blRmButtonInfo.getFunction().equals("line_3_off")) {
                    blRmButtonInfo.setName(line3Name);
                    continue;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return btnList;
    }
    /**
     * Writes the renamed buttons locally; updateTcModuleInfo calls it only after the cloud has
     * accepted the same list.
     */
    private void createOrUpdateBtnList(List<BLRmButtonInfo> btnList) {
        try {
            BLRmButtonInfoDao rmBtnInfoDao = new BLRmButtonInfoDao(getHelper());
            rmBtnInfoDao.createOrUpdate(btnList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Stores only the new room's id; Android calls onActivityResult before onResume, and
        // queryRoomList then selects that room.
        if (resultCode == RESULT_OK && requestCode == 5) {
            mNewCreatRoomId = data.getStringExtra("INTENT_ID");
        }
        if (requestCode == EDIT_ICON && resultCode == RESULT_OK) {
            // A result without "INTENT_PHONE" keeps the current path; the icon view is redrawn
            // either way.
            mIconPath = (data.getStringExtra("INTENT_PHONE") == null ? mIconPath : data
                    .getStringExtra("INTENT_PHONE"));
            initRoomView();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Rooms are reloaded on every resume so that rooms created or renamed in other screens
        // appear, and the adapter then marks the selected room for this module type.
        queryRoomList();
        mMyRoomAdapter.notifyDataSetChanged(mSelectRoom != null ? mSelectRoom.getRoomId() : null, mModuleInfo.getType());
    }
    
    /**
     * Reloads the family's rooms and picks the selection. With no newly created room, the current
     * choice is kept, or the module's room is chosen when nothing is selected yet. After creating
     * a room, that room is chosen; if it is not in the list
     * and nothing was selected yet, the last room is used instead. The new id is cleared
     * afterwards, so later resumes keep the user's choice.
     */
    private void queryRoomList() {
        try {
            FamilyRoomRelationDao familyRoomRelationDao = new FamilyRoomRelationDao(getHelper());
            // Clearing first keeps a reload from listing any room twice.
            mMyRoomList.clear();
            mMyRoomList.addAll(familyRoomRelationDao.queryFamilyAllRoomList(mBlFamilyInfo.getFamilyId()));
            if (TextUtils.isEmpty(mNewCreatRoomId)) {
                for (BLRoomInfo room : mMyRoomList) {
                    // An existing selection is found again by id, so mSelectRoom points at the
                    // freshly loaded object; otherwise the module's stored room is used.
                    if (room.getRoomId().equals(mSelectRoom != null ? mSelectRoom.getRoomId() : mModuleInfo.getRoomId())) {
                        mSelectRoom = room;
                        break;
                    }
                }
            } else {
                for (BLRoomInfo room : mMyRoomList) {
                    if (room.getRoomId().equals(mNewCreatRoomId)) {
                        mSelectRoom = room;
                    }
                }
                if (mSelectRoom == null) {
                    mSelectRoom = mMyRoomList.get(mMyRoomList.size() - 1);
                }
                mNewCreatRoomId = null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    /**
     * 测试灯、窗帘模块的按钮
     */
    private void LampCurtainTest(String function) {
    	// Sends the stored codes of one button function. An empty function does nothing. No codes,
    	// including the null that queryCodeList returns on a database error, shows a prompt to
    	// learn the button first.
    	if (TextUtils.isEmpty(function)) {
			return;
		}
		List<BLRmButtonCodeInfo> onBtnCodeList = queryCodeList(function);
    	// 如果没有码，提示学习
		if (onBtnCodeList == null || onBtnCodeList.isEmpty()) {
			BLCommonUtils.toastShow(this, R.string.str_devices_learn_button_first);
		}
		else {
			mRmSendIrCodeUtils.execute(mModuleInfo.getDid(), onBtnCodeList);
		}
	}
    /**
     * 查询码
     */
    private List<BLRmButtonCodeInfo> queryCodeList(String function)  {
    	// Returns null rather than throwing on a database error, and LampCurtainTest handles that
    	// null.
    	try {
    		BLRmButtonInfoDao rmBtnInfoDao = new BLRmButtonInfoDao(getHelper());
    		return rmBtnInfoDao.queryBtnIrCodeListByFuncation(mModuleInfo.getModuleId(), function);
    	}catch (SQLException e) {
    		e.printStackTrace();
    		return null;
    	}
    }
    
    /**
     * Runs up to five cloud edits in a fixed order: channel flag (type 12), icon, panel update,
     * name, and room. Before each later step it returns at once on an earlier error, or copies an
     * earlier success's version into the family so the next request carries the current version.
     */
    private class SavaModuleInfoTask extends AsyncTask<Object, Void, FamilyEditResult> {
        private BLProgressDialog progressDialog;
        private String name;
        /**
         * Set when the room step has already stored the version, so onPostExecute does not set it
         * a second time.
         */
        private boolean versionSynced;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RMModuleMoreActivity.this, R.string.saving);
            progressDialog.show();
            // The name is read from the view here on the UI thread; doInBackground uses this copy.
            name = mNameView.getTextString();
        }
        
        @Override
        protected FamilyEditResult doInBackground(Object... params) {
            // This is mModuleInfo itself, passed by the save listener, so setting its icon below
            // also changes the activity's module.
            BLModuleInfo moduleInfo = (BLModuleInfo) params[0];
            FamilyEditResult result = null;
            if (moduleInfo.getType() == 12) {
                try {
                    ModuleRelationInfo assistModuleRelationInfo = new ModuleRelationInfoDao(getHelper())
                            .queryStbChannelModule(moduleInfo.getModuleId());
                    if (assistModuleRelationInfo != null) {
                        BLModuleInfoDao blModuleInfoDao = new BLModuleInfoDao(getHelper());
                        BLModuleInfo module = blModuleInfoDao.queryForId(assistModuleRelationInfo.getModuleId());
                        // A flag change needs an existing module whose stored flag differs from
                        // the switch value. Example: stored flag 2 and switch tag 0 give
                        // flagChanged true, so updateTVAssist sends 0.
                        boolean flagChanged = (module == null || module.getFlag() == (Integer) params[1]) ? false : true;
                        if (module != null && flagChanged) {
                            result = updateTVAssist(module);
                            if (result != null && result.getError() == 0) {
                                blModuleInfoDao = new BLModuleInfoDao(getHelper());
                                // Only after the cloud accepts it, the local flag is flipped
                                // between 2 and 0 and saved.
                                module.setFlag(module.getFlag() == 2 ? 0 : 2);
                                blModuleInfoDao.createOrUpdate(module);
                            }
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            // The icon step runs only when a new path differs from the stored one; moduleInfo is
            // given the new path before the upload call.
            if (mIconPath != null && !mIconPath.equals(moduleInfo.getIconPath())) {
                if (result != null) {
                    if (result.getError() != 0) {
                        return result;
                    } else {
                        if (result.getVersion() != null) {
                            mBlFamilyInfo.setVersion(result.getVersion());
                        }
                    }
                }
                moduleInfo.setIconPath(mIconPath);
                result = PicHttpMethod.updateModuleInfoCloud(RMModuleMoreActivity.this, mBlFamilyInfo, moduleInfo, false);
            }
            
            // edit tc module name
            if (BLModuleType.isRmTCModule(moduleInfo.getType())) {
                // Panel types always reach this step, since checkContentNotChange never treats
                // them as unchanged; it resends name, room and buttons together.
                if (result != null) {
                    if (result.getError() != 0) {
                        return result;
                    } else {
                        if (result.getVersion() != null) {
                            mBlFamilyInfo.setVersion(result.getVersion());
                        }
                    }
                }
                result = updateTcModuleInfo(name);
            } 
            
            // The name step compares against the module's stored name, which is unchanged until
            // onPostExecute, so it still runs for a panel type whose name changed.
            if (!name.equals(moduleInfo.getName())) {
                if (result != null) {
                    if (result.getError() != 0) {
                        return result;
                    } else {
                        if (result.getVersion() != null) {
                            mBlFamilyInfo.setVersion(result.getVersion());
                        }
                    }
                }
                result = moduleNameEdit(name);
            }
            
            if (!mSelectRoom.getRoomId().equals(moduleInfo.getRoomId())) {
                
                if (result != null) {
                    if (result.getError() != 0) {
                        return result;
                    } else {
                        if (result.getVersion() != null) {
                            mBlFamilyInfo.setVersion(result.getVersion());
                        }
                    }
                }
                // The room move uses the version left by the steps before it.
                result = moduleRoomEdit(moduleInfo);
                if (result != null && result.getError() == 0) {
                    // The version is stored at once because removeStbModule sends one more
                    // request, which needs it.
                    mBlFamilyInfo.setVersion(result.getVersion());
                    versionSynced = true;
                    // For types 12 and 14 the linked module is moved into the same room after this
                    // module.
                    if (moduleInfo.getType() == 12
                            || moduleInfo.getType() == 14) {
                        removeStbModule();
                    }
                }
            }
            
            // Returns the last step's result, or null when no step produced one, for example when
            // every timestamp fetch failed.
            return result;
        }
        
        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // On success the refresh flag is raised, the new name, room and icon are written to
            // the local module row, and the family version is saved. The module and room are then
            // returned as the result and the screen closes.
            if (result != null && result.getError() == 0) {
                
                try {
                    BLSettings.MEED_REFRESH_ROOM = true;
                    BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
                    mModuleInfo.setName(mNameView.getTextString());
                    mModuleInfo.setRoomId(mSelectRoom.getRoomId());
                    mModuleInfo.setDid(mModuleInfo.getDid());
                    if (mIconPath != null) {
                        mModuleInfo.setIconPath(mIconPath);
                    }
                    moduleInfoDao.createOrUpdate(mModuleInfo);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                
                if (result.getVersion() != null) {
                    if (!versionSynced) {
                        mBlFamilyInfo.setVersion(result.getVersion());
                    }
                    mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                }
                Intent intent = new Intent();
                intent.putExtra("INTENT_MODULE", mModuleInfo);
                intent.putExtra("INTENT_ROOM", mSelectRoom);
                setResult(RESULT_OK, intent);
                back();
            } else if (result != null) {
                // On an error result only the dialog is closed, and the screen stays open.
                result.getError();
            }
        }
        
        /**
         * Asks the cloud to flip the module's flag: a current flag of 2 is sent as 0, and any
         * other value as 2. It returns null when no timestamp is available, and the local flag is
         * left to the caller.
         */
        private FamilyEditResult updateTVAssist(BLModuleInfo module) {
            FamilyEditResult result = null;

            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(RMModuleMoreActivity.this);
            if (timestampResult == null || timestampResult.getError() != 0) {
                return result;
            }

            UpdateModuleflagParam updateModuleflagParam = new UpdateModuleflagParam();
            updateModuleflagParam.setUserid(AppContents.getUserInfo().getUserId());
            updateModuleflagParam.setFamilyid(mBlFamilyInfo.getFamilyId());
            updateModuleflagParam.setVersion(mBlFamilyInfo.getVersion());
            updateModuleflagParam.setModuleid(module.getModuleId());
            updateModuleflagParam.setNewflag(module.getFlag() == 2 ? 0 : 2);

            // Same body encryption and header signature as updateTcModuleInfo, but sent to the
            // flag-edit address.
            String json = JSON.toJSONString(updateModuleflagParam);
            byte[] encryptBody = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);

            UserHeadParam userHeadParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(json + "YOUR_CLOUD_MD5_KEY" + timestampResult.getTimestamp()
                    + AppContents.getUserInfo().getUserId()));
            userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
            userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
            userHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());

            result = new FamilyHttpPostAccesser(RMModuleMoreActivity.this).execute(BLApiUrls.Family.EDIT_MODULE_FLAG(), mBlFamilyInfo.getFamilyId(), userHeadParam, encryptBody,
                    FamilyEditResult.class);
            return result;
        }

        /**
         * Finds the linked module: for type 12 the channel relation's module id, and for type 14
         * the relation row keyed by this module, using its relation id. That module is moved to
         * the selected room and saved locally with the new room and this module's device id.
         */
        private void removeStbModule() {
            try {
                ModuleRelationInfoDao moduleRelationInfoDao = new ModuleRelationInfoDao(getHelper());
                String stbModuleId = null;
                if (mModuleInfo.getType() == 12) {
                    ModuleRelationInfo relation = moduleRelationInfoDao.queryStbChannelModule(mModuleInfo.getModuleId());
                    if (relation != null) {
                        stbModuleId = relation.getModuleId();
                    }
                } else if (mModuleInfo.getType() == 14) {
                    ModuleRelationInfo relation = moduleRelationInfoDao.queryForId(mModuleInfo.getModuleId());
                    if (relation != null) {
                        stbModuleId = relation.getRelationId();
                    }
                }
                if (!TextUtils.isEmpty(stbModuleId)) {
                    BLModuleInfo stbModuleInfo = new BLModuleInfoDao(getHelper()).queryForId(stbModuleId);
                    if (stbModuleInfo != null) {
                        FamilyEditResult result = moduleRoomEdit(stbModuleInfo);
                        if (result != null && result.getError() == 0) {
                            // The version is stored and saved right after the move so the family
                            // record matches the cloud.
                            mBlFamilyInfo.setVersion(result.getVersion());
                            mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                            try {
                                BLSettings.MEED_REFRESH_ROOM = true;
                                BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
                                stbModuleInfo.setRoomId(mSelectRoom.getRoomId());
                                stbModuleInfo.setDid(mModuleInfo.getDid());
                                if (mIconPath != null) {
                                    mModuleInfo.setIconPath(mIconPath);
                                }
                                moduleInfoDao.createOrUpdate(stbModuleInfo);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        /**
         * Renames this module in the cloud with the version the family holds at call time. The key
         * is first turned into bytes with parseStringToByte; null is returned when no timestamp is
         * available.
         */
        private FamilyEditResult moduleNameEdit(String name) {
            FamilyEditResult editResult = null;
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter
                    .getTimestamp(RMModuleMoreActivity.this);
            if (timestampResult != null && timestampResult.getError() == 0) {
                ModuleNameEditParam nameEditParam = new ModuleNameEditParam();
                nameEditParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                nameEditParam.setModuleid(mModuleInfo.getModuleId());
                nameEditParam.setNewname(name);
                nameEditParam.setUserid(AppContents.getUserInfo().getUserId());
                nameEditParam.setVersion(mBlFamilyInfo.getVersion());

                String json = JSON.toJSONString(nameEditParam);
                UserHeadParam userHeadParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(json
                        + "YOUR_CLOUD_MD5_KEY" + timestampResult.getTimestamp()
                        + AppContents.getUserInfo().getUserId()));
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                byte[] encryptBody = BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(timestampResult.getKey()),
                        json);
                editResult = new FamilyHttpPostAccesser(RMModuleMoreActivity.this).execute(
                        BLApiUrls.Family.MODULE_NAME_EDIT(), mBlFamilyInfo.getFamilyId(), userHeadParam, encryptBody,
                        FamilyEditResult.class);
            }
            return editResult;
        }

        /**
         * Takes the module as a parameter so removeStbModule can move the linked module too. It
         * sends that module's device id and the selected room.
         */
        private FamilyEditResult moduleRoomEdit(BLModuleInfo moduleInfo) {
            FamilyEditResult editResult = null;
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter
                    .getTimestamp(RMModuleMoreActivity.this);
            if (timestampResult != null && timestampResult.getError() == 0) {
                ModuleRelationEditParam nameEditParam = new ModuleRelationEditParam();
                nameEditParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                nameEditParam.setModuleid(moduleInfo.getModuleId());
                nameEditParam.setUserid(AppContents.getUserInfo().getUserId());
                nameEditParam.setVersion(mBlFamilyInfo.getVersion());
                nameEditParam.setNewdid(moduleInfo.getDid());
                nameEditParam.setNewroom(mSelectRoom.getRoomId());

                String json = JSON.toJSONString(nameEditParam);
                UserHeadParam userHeadParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(json
                        + "YOUR_CLOUD_MD5_KEY" + timestampResult.getTimestamp()
                        + AppContents.getUserInfo().getUserId()));
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());
                byte[] encryptBody = BLEncryptUtils.aesNoPadding(BLCommonUtils.parseStringToByte(timestampResult.getKey()),
                        json);
                editResult = new FamilyHttpPostAccesser(RMModuleMoreActivity.this).execute(
                        BLApiUrls.Family.MODULE_RELATION_EDIT(), mBlFamilyInfo.getFamilyId(), userHeadParam, encryptBody,
                        FamilyEditResult.class);
            }
            return editResult;
        }
    }
    
    /**
     * Flips a channel module's flag at once, outside of Save. The cloud is asked first; only after
     * success are the version and local flag updated and the switch image redrawn.
     */
    private class EditStbChannelTask extends AsyncTask<BLModuleInfo, Void, FamilyEditResult> {
        private BLProgressDialog progressDialog;
        /**
         * Kept from doInBackground so onPostExecute can flip and save the same object.
         */
        private BLModuleInfo     mInfo;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RMModuleMoreActivity.this, null);
            progressDialog.show();
        }
        
        @Override
        protected FamilyEditResult doInBackground(BLModuleInfo... params) {
            FamilyEditResult result = null;
            mInfo = params[0];
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter
                    .getTimestamp(RMModuleMoreActivity.this);
            if (timestampResult != null && timestampResult.getError() == 0) {
                UpdateModuleflagParam moduleflag = new UpdateModuleflagParam();
                moduleflag.setFamilyid(mBlFamilyInfo.getFamilyId());
                moduleflag.setModuleid(mInfo.getModuleId());
                moduleflag.setUserid(AppContents.getUserInfo().getUserId());
                moduleflag.setVersion(mBlFamilyInfo.getVersion());
                // Example: the stored flag is 2, so 0 is sent; on success onPostExecute sets the
                // local flag to 0 and shows the on image.
                moduleflag.setNewflag(mInfo.getFlag() == 2 ? 0 : 2);

                String json = JSON.toJSONString(moduleflag);
                byte[] encryptBody = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
                UserHeadParam userHeadParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(json
                        + "YOUR_CLOUD_MD5_KEY" + timestampResult.getTimestamp()
                        + AppContents.getUserInfo().getUserId()));
                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(mBlFamilyInfo.getFamilyId());

                result = new FamilyHttpPostAccesser(RMModuleMoreActivity.this).execute(BLApiUrls.Family.EDIT_MODULE_FLAG(),
                        mBlFamilyInfo.getFamilyId(), userHeadParam, encryptBody, FamilyEditResult.class);
            }
            return result;
        }
        
        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result != null && result.getError() == 0) {
                // The cloud's new version is stored before the local flag changes, so the next
                // request uses it.
                mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mBlFamilyInfo);
                try {
                    BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
                    // The same flip rule as the request body, so the local flag ends at the value
                    // the cloud accepted.
                    mInfo.setFlag(mInfo.getFlag() == 2 ? 0 : 2);
                    moduleInfoDao.createOrUpdate(mInfo);
                    mChannelModuleEnableView
                            .setImageResource(mInfo.getFlag() == 2 ? R.drawable.switch_off : R.drawable.switch_on);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
