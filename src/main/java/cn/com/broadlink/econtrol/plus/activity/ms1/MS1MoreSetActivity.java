/*
 * Shows and edits the settings of one MS1 device. It takes a cached status result and the device
 * record from the launching intent, and reads the display name from module info looked up by
 * device id. Each switch sends one command through MS1BoundUnit. Only after the device confirms
 * does it write the new value into the cached status and redraw every switch with initView.
 * onResume re-reads the linked SSID, the name and the room each time the screen shows, and back
 * hands the possibly changed device record to the caller.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.DeviceNameEditActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.imagelib.service.PicHttpMethod;
import cn.com.broadlink.econtrol.plus.activity.module.EditModuleRoomActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLNetworkErrorMsgUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.common.ms1.MS1BoundUnit;
import cn.com.broadlink.econtrol.plus.db.dao.FamilyDeviceRelationDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.http.data.M1QueryDeviceInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1APInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1BaseCommandParam;
import cn.com.broadlink.econtrol.plus.http.data.MS1ConnectionPlayParam;
import cn.com.broadlink.econtrol.plus.http.data.MS1GetAPInfoReslut;
import cn.com.broadlink.econtrol.plus.http.data.MS1SetVoiceParam;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.google.gson.Gson;

import java.io.File;

public class MS1MoreSetActivity extends TitleActivity {

    /**
     * Request codes for startActivityForResult. EDIT_NAME is for the name editor, PHOTOHRAPH for
     * the camera and PHOTOZOOM for the gallery. NONE is compared against resultCode, and 0 is the
     * value of Activity.RESULT_CANCELED.
     */
    private static final int EDIT_NAME   = 5;
    private static final int MASTERPLATE = 4;
    private static final int NONE        = 0;
    private static final int PHOTOHRAPH  = 1;
    private static final int PHOTOZOOM   = 2;
    private static final int PHOTO_CODE  = 3;

    private ImageView     mCreateShortCutView;
    private ImageView     mDeviceIconView;
    private TextView      mDeviceNameText;
    private TextView      mRoomNameView;
    private ImageView     mTFShareEnableView;
    private ImageView     mVoicePromptView;
    private ImageView     mSleepModeView;
    private ImageView     mConnectionPlayView;
    private ImageView     mDeviceLockEnable;
    private View          mTFShareLineView;
    private TextView      mTFHintView;
    private TextView      mLinkSSIDView;

    /**
     * Replaced wholesale when the name editor returns, and sent back to the caller as the
     * INTENT_DEVICE extra in back.
     */
    public BLDeviceInfo   mDeviceInfo          = null;
    private BLModuleInfo  mModuleInfo;

    private BLRoomInfo    mBLRoomInfo;
    private RelativeLayout mDeviceInfoLayout;
    private RelativeLayout mFirmwareUpdateLayout;
    private RelativeLayout mBackgroundLayout;
    private RelativeLayout mSSIDLayout;
    private RelativeLayout mConnectioinPlayLayout;
    private RelativeLayout mUserRoomLayout;
    private LinearLayout  mTFShareHintLayout;

    /**
     * Holds the device's switch states (sd, TFShare, sleepMode, voiceRemaind, ConnectionPlay). The
     * click handlers read it to pick the next value, and initView reads it to draw the switches.
     */
    private M1QueryDeviceInfoResult mM1QueryDeviceInfoResult;
    /**
     * Stays null until the first successful network-info reply. The SSID row passes whatever it
     * holds at the moment of the click.
     */
    private MS1GetAPInfoReslut      mM1GetAPInfoReslut;

    /**
     * Name of the file in BLStorageUtils.CACHE_PATH that the camera is asked to write the photo
     * into.
     */
    private String mTempImage = "temp.png";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms1_more_set_layout);

        setBackWhiteVisible();
        setTitle(R.string.more_set);

        // Neither extra is checked. The device record must be present, because its id is used on
        // the very next line.
        mM1QueryDeviceInfoResult = (M1QueryDeviceInfoResult) getIntent().getSerializableExtra("INTENT_DATA");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mModuleInfo = PicHttpMethod.getModuleInfo(this, mDeviceInfo.getDid());

        // findView must run first, since setListener and initView dereference the view fields it
        // fills.
        findView();
        setListener();
        initView();
    }

    private void findView() {
        mDeviceInfoLayout = (RelativeLayout) findViewById(R.id.device_info_layout);
        mFirmwareUpdateLayout = (RelativeLayout) findViewById(R.id.set_firmware_update_layout);
        mBackgroundLayout = (RelativeLayout) findViewById(R.id.background_layout);
        mTFShareHintLayout = (LinearLayout) findViewById(R.id.tf_hint_layout);
        mSSIDLayout = (RelativeLayout) findViewById(R.id.ssid_layout);
        mConnectioinPlayLayout = (RelativeLayout) findViewById(R.id.m1_connection_play_layout);
        mUserRoomLayout = (RelativeLayout) findViewById(R.id.layout_user_room);

        mDeviceLockEnable = (ImageView) findViewById(R.id.btn_device_lock_enable);
        mCreateShortCutView = (ImageView) findViewById(R.id.create_shortcut);
        mDeviceIconView = (ImageView) findViewById(R.id.device_icon);
        mTFShareEnableView = (ImageView) findViewById(R.id.tf_share_enable);
        mVoicePromptView = (ImageView) findViewById(R.id.voice_prompt_enable);
        mConnectionPlayView = (ImageView) findViewById(R.id.connection_play_enable);
        mSleepModeView = (ImageView) findViewById(R.id.btn_sleep_mode_enable);

        mDeviceNameText = (TextView) findViewById(R.id.device_name);
        mLinkSSIDView = (TextView) findViewById(R.id.link_ssid_view);
        mTFHintView = (TextView) findViewById(R.id.tf_share_hint);
        mRoomNameView = (TextView) findViewById(R.id.user_room_view);
        mTFShareLineView = findViewById(R.id.tf_share_line_view);

    }

    /**
     * Wires every row and switch. OnSingleClickListener routes each click to doOnClick.
     */
    private void setListener() {
        mDeviceLockEnable.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View view) {
                deviceLock();
            }
        });

        mUserRoomLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                // The room comes from queryDevRoom in onResume, so it is null when the device has
                // no room on record.
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                intent.putExtra("INTENT_MODULE", mModuleInfo);
                intent.putExtra("INTENT_ROOM", mBLRoomInfo);
                intent.setClass(MS1MoreSetActivity.this, EditModuleRoomActivity.class);
                startActivity(intent);
            }
        });

        mDeviceInfoLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_ID", mDeviceInfo.getDid());
                intent.setClass(MS1MoreSetActivity.this, DeviceNameEditActivity.class);
                // Started for a result so that onActivityResult can reload the module info and
                // show the new name.
                startActivityForResult(intent, EDIT_NAME);
            }

        });

        mFirmwareUpdateLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                toActivity(MS1VersionActivity.class);
            }

        });

        mTFShareEnableView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // An sd value of 1 only shows the missing-card warning and never sends a command.
                // Any other value goes on to the toggle.
                if (mM1QueryDeviceInfoResult.getSd() == 1) {
                    BLCommonUtils.toastShow(MS1MoreSetActivity.this, R.string.warn_sdcard_miss);
                } else {
                    // enabling TF share is only allowed while the device is reachable locally
                    if (BLLet.Controller.queryDeviceState(mDeviceInfo.getDid()) != 1) {
                        // The block applies only while the share is off, i.e. when the user is
                        // turning it on. Turning it off passes through whatever the device state
                        // is.
                        if (mM1QueryDeviceInfoResult.getTFShare() == 0) {
                            BLCommonUtils.toastShow(MS1MoreSetActivity.this, R.string.tf_share_local);
                            return;
                        }
                    }
                    // A current value of 1 sends 0, and any other value sends 1. For example,
                    // TFShare 0 sends 1.
                    setTFShare(mM1QueryDeviceInfoResult.getTFShare() == 1 ? 0 : 1);
                }

            }
        });

        mSleepModeView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Same flip rule: sleepMode 1 sends 0, anything else sends 1.
                setSleepMode(mM1QueryDeviceInfoResult.getSleepMode() == 1 ? 0 : 1);
            }
        });

        mVoicePromptView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Flips the voice prompt setting: 1 becomes 0, anything else becomes 1.
                setVoiceRemaind(mM1QueryDeviceInfoResult.getVoiceRemaind() == 1 ? 0 : 1);
            }
        });

        mConnectionPlayView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // Flips connection play the same way. The switch is only reachable when initView
                // shows its row.
                setConnectionPlay(mM1QueryDeviceInfoResult.getConnectionPlay() == 1 ? 0 : 1);
            }
        });

        mBackgroundLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                showSetBrackGroudAlert();
            }

        });
        mSSIDLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MS1MoreSetActivity.this, MS1SSIDListActivity.class);
                intent.putExtra("INTENT_ACTION", mM1GetAPInfoReslut);
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                startActivity(intent);
                // Uses the same roll-up transition as toActivity.
                overridePendingTransition(R.anim.roll_up, R.anim.roll);
            }
        });

    }

    /**
     * Sends the TFShare command with the requested value. On success the cached status takes that
     * value and initView redraws, which also shows or hides the share hint. On failure only a
     * toast appears, and the cache and switch keep their old state.
     */
    private void setTFShare(final int TFShare) {
        MS1SetVoiceParam param = new MS1SetVoiceParam();
        param.setCommand("TFShare");
        param.setValue(TFShare);

        MS1BoundUnit.getInstance(this).setTFShare(this, mDeviceInfo.getDid(), param,
                new MS1BoundUnit.MS1ControlCallBack() {
                    @Override
                    public <T> void success(T data) {
                        // The cache changes only after confirmation, so the switch shows the state
                        // the device acknowledged and not the tap.
                        mM1QueryDeviceInfoResult.setTFShare(TFShare);
                        initView();
                    }

                    @Override
                    public <T> void onfailed(T data) {
                        BLCommonUtils.toastShow(MS1MoreSetActivity.this, R.string.err_network);
                    }
                });
    }

    /**
     * Same pattern as setTFShare, using the voiceRemaind command name and the voiceRemaind field
     * of the cached status.
     */
    private void setVoiceRemaind(final int voiceRemaind) {
        MS1SetVoiceParam param = new MS1SetVoiceParam();
        param.setCommand("voiceRemaind");
        param.setValue(voiceRemaind);

        MS1BoundUnit.getInstance(this).setVoiceRemaind(this, mDeviceInfo.getDid(), param,
                new MS1BoundUnit.MS1ControlCallBack() {
                    @Override
                    public <T> void success(T data) {
                        mM1QueryDeviceInfoResult.setVoiceRemaind(voiceRemaind);
                        initView();
                    }

                    @Override
                    public <T> void onfailed(T data) {
                        BLCommonUtils.toastShow(MS1MoreSetActivity.this, R.string.err_network);
                    }
                });
    }

    private void setConnectionPlay(final int connectionPlay) {
        // This command uses MS1ConnectionPlayParam, where the other toggles use MS1SetVoiceParam.
        MS1ConnectionPlayParam param = new MS1ConnectionPlayParam();
        param.setCommand("ConnectionPlay");
        param.setValue(connectionPlay);

        MS1BoundUnit.getInstance(this).setConnectionPlay(this, mDeviceInfo.getDid(), param,
                new MS1BoundUnit.MS1ControlCallBack() {
                    @Override
                    public <T> void success(T data) {
                        mM1QueryDeviceInfoResult.setConnectionPlay(connectionPlay);
                        initView();
                    }

                    @Override
                    public <T> void onfailed(T data) {
                        BLCommonUtils.toastShow(MS1MoreSetActivity.this, R.string.err_network);
                    }
                });
    }

    /**
     * Sends sleepMode with the requested value. On success it updates the cache and redraws; a
     * failure leaves the switch unchanged.
     */
    private void setSleepMode(final int sleepMode) {
        MS1SetVoiceParam param = new MS1SetVoiceParam();
        param.setCommand("sleepMode");
        param.setValue(sleepMode);

        MS1BoundUnit.getInstance(this).setSleepMode(this, mDeviceInfo.getDid(), param,
                new MS1BoundUnit.MS1ControlCallBack() {
                    @Override
                    public <T> void success(T data) {
                        mM1QueryDeviceInfoResult.setSleepMode(sleepMode);
                        initView();
                    }

                    @Override
                    public <T> void onfailed(T data) {
                        BLCommonUtils.toastShow(MS1MoreSetActivity.this, R.string.err_network);
                    }
                });
    }

    /**
     * Opens the given screen with the device id as INTENT_ID, with the roll-up transition.
     */
    private <T> void toActivity(Class<T> cls) {
        Intent intent = new Intent();
        intent.setClass(MS1MoreSetActivity.this, cls);
        intent.putExtra("INTENT_ID", mDeviceInfo.getDid());
        startActivity(intent);
        overridePendingTransition(R.anim.roll_up, R.anim.roll);
    }

    private void deviceLock() {
        // The request asks for the opposite of the current lock flag. The flag is not touched
        // until the device answers.
        final boolean lock = !mDeviceInfo.isLock();
        MS1BoundUnit.getInstance(this).lockMS1(this, mDeviceInfo, mDeviceInfo.getName(), lock, new MS1BoundUnit.MS1ControlCallBack() {
            @Override
            public <T> void success(T data) {
                // On success the flag is set and persisted through the application's device
                // manager. The back result then carries the new value too.
                mDeviceInfo.setLock(lock);
                mApplication.mBLDeviceManager.updateDevice(mDeviceInfo);
                initView();
            }

            @Override
            public <T> void onfailed(T data) {
                // A failure payload is treated as BLStdControlResult. A non-null status is turned
                // into a message by BLNetworkErrorMsgUtils, and a null payload falls back to the
                // generic network error.
                BLStdControlResult result = (BLStdControlResult) data;
                if (result != null) {
                    BLCommonUtils.toastShow(MS1MoreSetActivity.this,
                            BLNetworkErrorMsgUtils.codeMessage(MS1MoreSetActivity.this, result.getStatus()));
                } else {
                    BLCommonUtils.toastShow(MS1MoreSetActivity.this, R.string.err_network);
                }
            }
        });
    }

    /**
     * Rebuilds every switch from mDeviceInfo and the cached status. It runs at creation and after
     * each confirmed toggle. Each value is tested against 1, so only 1 draws a switch as on.
     */
    private void initView() {

        if (mDeviceInfo.isLock()) {
            mDeviceLockEnable.setImageResource(R.drawable.switch_on);
        } else {
            mDeviceLockEnable.setImageResource(R.drawable.switch_off);
        }

        if (mM1QueryDeviceInfoResult.getSleepMode() == 1) {
            mSleepModeView.setImageResource(R.drawable.switch_on);
        } else {
            mSleepModeView.setImageResource(R.drawable.switch_off);
        }

        if (mM1QueryDeviceInfoResult.getTFShare() == 1) {
            mTFShareEnableView.setImageResource(R.drawable.switch_on);
            mTFShareHintLayout.setVisibility(View.VISIBLE);
            // When no address is known, the hint text is left as it was.
            String ip = BLLet.Controller.queryDeviceIp(mDeviceInfo.getDid());
            if (!TextUtils.isEmpty(ip)) {
                // the address part comes before the '@'
                String ips[] = ip.split("@");
                // split keeps the text before the first '@'. For "a@b" the hint shows "a"; with no
                // '@' the whole string is used.
                String ipAddress = ips[0];
                mTFHintView.setText(getString(R.string.format_tf_share_hint, ipAddress));
            }
            // The divider under the share switch runs full width while the hint is visible, and is
            // inset by 10dp when the hint is hidden.
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) mTFShareLineView.getLayoutParams();
            linearParams.leftMargin = 0;
            mTFShareLineView.setLayoutParams(linearParams);

        } else {
            mTFShareEnableView.setImageResource(R.drawable.switch_off);
            mTFShareHintLayout.setVisibility(View.GONE);
            LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) mTFShareLineView.getLayoutParams();
            linearParams.leftMargin = BLCommonUtils.dip2px(this, 10.0F);
            mTFShareLineView.setLayoutParams(linearParams);
        }

        if (mM1QueryDeviceInfoResult.getVoiceRemaind() == 1) {
            mVoicePromptView.setImageResource(R.drawable.switch_on);
        } else {
            mVoicePromptView.setImageResource(R.drawable.switch_off);
        }

        // The connection-play row is shown only when the stored firmware version for this device
        // is at least 71. For example, 70 hides the row and leaves its switch image unchanged.
        if (AppContents.getSettingInfo().ms1FwVersion(mDeviceInfo.getDid()) >= 71) {
            mConnectioinPlayLayout.setVisibility(View.VISIBLE);
            if (mM1QueryDeviceInfoResult.getConnectionPlay() == 1) {
                mConnectionPlayView.setImageResource(R.drawable.switch_on);
            } else {
                mConnectionPlayView.setImageResource(R.drawable.switch_off);
            }
        } else {
            mConnectioinPlayLayout.setVisibility(View.GONE);
        }

    }

    private void initGallery() {
    }

    private void showSetBrackGroudAlert() {
        // Options are matched by position: 0 goes to initGallery, 1 to the camera and 2 to the
        // picker. Any other index does nothing.
        BLListAlert.showAlert(this, null, getResources().getStringArray(R.array.change_icon_array),
                new BLListAlert.OnItemClickLister() {
                    @Override
                    public void onClick(int postion) {
                        switch (postion) {
                        case 0:
                            initGallery();
                            break;
                        case 1:
                            initCamera();
                            break;
                        case 2:
                            starrtToImage();
                            break;
                        }
                    }

                });

    }

    private void initCamera() {
        // The camera writes into the cache file through a content URI from the app's FileProvider
        // authority. The reply comes back under PHOTOHRAPH.
        Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        it.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(this, "cn.com.broadlink.econtrol.plus.fileprovider",
                        new File(BLStorageUtils.CACHE_PATH, mTempImage)));
        startActivityForResult(it, PHOTOHRAPH);
    }

    private void starrtToImage() {
        // Picks from the shared image store. The reply comes back under PHOTOZOOM.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, PHOTOZOOM);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result (0) or a missing intent returns early, which also skips the super
        // call.
        if (resultCode == NONE) {
            return;
        }
        if (data == null) {
            return;
        }
        switch (requestCode) {
        case EDIT_NAME:
            // The editor returns the whole device record. Module info is reloaded because the
            // label text comes from the module name.
            mDeviceInfo = (BLDeviceInfo) data.getSerializableExtra("INTENT_DEVICE");
            mModuleInfo = PicHttpMethod.getModuleInfo(this, mDeviceInfo.getDid());
            mDeviceNameText.setText(mModuleInfo.getName());
            break;
        }

        // Request codes other than EDIT_NAME reach only this super call.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void startPhotoZoom(Uri uri, String filename) {
    }

    @Override
    protected void onResume() {
        // onResume runs on first show and after each child screen closes, so edits made in the
        // name or room editors appear here.
        super.onResume();
        queryLinkSSID();
        initDeivceInfoView();
        queryDevRoom();

    }

    private void queryDevRoom() {
        try {
            // A new DAO is built on each call from the activity's database helper. Any exception
            // is printed and ignored, and the room label keeps its previous text.
            FamilyDeviceRelationDao familyDeviceRelationDao = new FamilyDeviceRelationDao(getHelper());
            mBLRoomInfo = familyDeviceRelationDao.queryDeviceRoom(mDeviceInfo.getDid());
            // With no room on record the label is left unchanged, while mBLRoomInfo becomes null.
            if (mBLRoomInfo != null) {
                mRoomNameView.setText(mBLRoomInfo.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void initDeivceInfoView() {

        // Reads from mModuleInfo, which onCreate and the EDIT_NAME result set.
        mDeviceNameText.setText(mModuleInfo.getName());

    }

    private void queryLinkSSID() {
        MS1BaseCommandParam param = new MS1BaseCommandParam();
        param.setCommand("get-networkinfo");

        // The reply is asynchronous. On success, data.toString() is parsed as JSON into the AP
        // info result. Failures are ignored, so the SSID label keeps its previous text.
        MS1BoundUnit.getInstance(this).querySSID(this, mDeviceInfo.getDid(), param, new MS1BoundUnit.MS1ControlCallBack() {

            @Override
            public <T> void success(T data) {
                Gson gson = new Gson();
                mM1GetAPInfoReslut = gson.fromJson(data.toString(), MS1GetAPInfoReslut.class);
                if (mM1GetAPInfoReslut != null) {
                    initSSIDLinkView(mM1GetAPInfoReslut);
                }
            }

            @Override
            public <T> void onfailed(T data) {

            }
        });

    }

    private void initSSIDLinkView(MS1GetAPInfoReslut mM1GetAPInfoReslut) {

        // The first access point whose constatus is 1 supplies the shown SSID. If none matches,
        // the label is not changed.
        for (MS1APInfo mAPInfo : mM1GetAPInfoReslut.getNetworkinfo()) {
            if (mAPInfo.getConstatus() == 1) {
                mLinkSSIDView.setText(mAPInfo.getSsid());
                break;
            }
        }
    }

    private void createShort() {
    }

    @Override
    protected void back() {
        // Returns the device record with RESULT_OK so the caller gets any lock or name change made
        // here.
        Intent i = new Intent();
        i.putExtra("INTENT_DEVICE", mDeviceInfo);
        setResult(Activity.RESULT_OK, i);
        super.back();
    }

}
