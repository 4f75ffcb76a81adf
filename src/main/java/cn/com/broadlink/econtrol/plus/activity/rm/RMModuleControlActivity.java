/*
 * Shows a radial shortcut menu for one remote-control module. The module icon animates from the
 * rectangle passed in the intent to the window centre, and then a CircleMenuLayout is filled with
 * a handful of actions chosen by the module's type code. Tapping an action goes through
 * switchActioon to a type-specific sender. Most senders look up stored IR codes in the local
 * database; type 10 instead builds a code from BLIrdaConLib and the saved Ac state. Every sender
 * hands its codes to RmSendIrCodeUtils for the module's device. A scene-editor round trip for the
 * on/off buttons ends in EditStbChannelTask, which posts the module's full button list to the
 * family service and, on success, saves the new family version and the edited button.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.blirdaconlib.BLIrdaConLib;
import cn.com.broadlink.blirdaconlib.BLIrdaConProduct;
import cn.com.broadlink.blirdaconlib.BLIrdaConState;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.BaseActivity;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.scene.SceneEditActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLDateUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLAppStatsticUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLQueryDeviceTimeDiffTask;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.common.rm.RmSendIrCodeUtils;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLCloudAcInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleDevTableDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonCodeInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.ModuleRelationInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLCloudAcInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleDevInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BLRMActionsInfo;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleParam;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.model.BLModuleDevModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLCloudAcPrensenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLModuleDevPresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.BLSceneExecutAlert;
import cn.com.broadlink.econtrol.plus.view.CircleMenuLayout;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.result.controller.BLStdControlResult;

import com.alibaba.fastjson.JSON;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Runs as a window fixed to BLSettings.P_WIDTH by P_HEIGHT with no dimming. The fields below hold
 * the entry-animation geometry, the type-10 Ac state, and the upload task's dialog.
 */
public class RMModuleControlActivity extends BaseActivity {

    /**
     * mBodyLayout is the full-window backdrop whose click collapses the menu; mModuleImageView is
     * the icon that moves between the source rectangle and the window centre.
     */
    private ImageView         mBodyLayout, mModuleImageView;
    private CircleMenuLayout  mMenuLayout;
    private BLModuleInfo      mBlModuleInfo;
    /**
     * mLocationX/Y and mWidth/mHeight are the source rectangle from the intent extras, each 0 when
     * the extra is absent. mTarWidth/mTarHeight are the icon's own laid-out size, captured once in
     * onPreDraw and used as the animation's end size.
     */
    private int               mLocationX, mLocationY, mWidth, mHeight, mTarWidth, mTarHeight;
    private BLFamilyInfo      mFamilyInfo;
    private BLRoomInfo        mRoomIno;
    private RmSendIrCodeUtils mRmSendIrCodeUtils;
    private BLDeviceInfo      mDeviceInfo;
    /**
     * Offset subtracted from the source Y for the top margin and folded into the vertical centre:
     * BLSettings.STATUS_HEIGHT below KitKat, 0 from KitKat on.
     */
    private int               mStatusHeight;
    /**
     * Request codes for SceneEditActivity; onActivityResult uses them to decide whether the
     * returned scene is attached to the "on" or the "off" button.
     */
    private final int         RES_CODE_ON = 105, RES_CODE_OFF = 106;

    /**
     * Saved state for type-10 modules, keyed by module id; controlRMAc changes it on each tap and
     * writes it back.
     */
    private BLCloudAcInfo              mCloudAcInfo;
    /**
     * controlRMAc sends nothing while this is true.
     */
    private boolean                    mInControl;
    private BLIrdaConLib               mBLIrdaConLib;
    /**
     * Set by the listener in queryRmAcInfo; until a non-null product arrives, controlRMAc returns
     * without sending.
     */
    private BLIrdaConProduct           mBLIrdaConProduct;
    private BLModuleDevPresenter       mBLModuleDevPresenter;
    /**
     * True once the product reports any mode, status, wind-direction or wind-speed entry;
     * controlRMAc only steps the temperature when it is true.
     */
    private boolean                    mHasTemp = false;
    /**
     * Loaded lazily from ModuleRelationInfoDao by whichever of queryRmAcInfo or
     * queryChannelCodeList runs first. Its code URL names the Ac code file, its relation id owns
     * the digit buttons, and the upload task serialises it into the module's extend.
     */
    private ModuleRelationInfo         mModuleRelationInfo;
    /**
     * Mirrors the upload task's dialog so onDestroy can dismiss it if the activity ends
     * mid-request.
     */
    private BLProgressDialog           mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.module_control_layout);

        mStatusHeight = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? BLSettings.STATUS_HEIGHT : 0;

        // The presenter is only used by toModuleInfoActivity to open the full module page.
        mBLModuleDevPresenter = new BLModuleDevPresenter(this, getHelper());

        // Family info is read from a static on HomePageActivity; the upload task later sends its
        // version and replaces it with the server's reply.
        mFamilyInfo = HomePageActivity.mBlFamilyInfo;

        // Obtained once here and used by every send path in this class.
        mRmSendIrCodeUtils = RmSendIrCodeUtils.getInstance(this);

        mBlModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mRoomIno = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        // These four extras give where the icon sat on the caller's screen; transformIn starts the
        // icon from this rectangle.
        mLocationX = getIntent().getIntExtra("INTENT_CROP_X", 0);
        mLocationY = getIntent().getIntExtra("INTENT_CROP_Y", 0);
        mWidth = getIntent().getIntExtra("INTENT_WIDTH", 0);
        mHeight = getIntent().getIntExtra("INTENT_HEIGH", 0);
        // findView must run before setListener, because the listeners attach to the views it looks
        // up.
        findView();
        setListener();

        // The caller may pass the icon as encoded image bytes; without them a default drawable is
        // shown.
        byte[] bData = getIntent().getByteArrayExtra("INTENT_ICON");
        if (bData == null) {
            mModuleImageView.setImageResource(R.drawable.default_module_icon);
        } else {
            mModuleImageView.setImageBitmap(BitmapFactory.decodeByteArray(bData, 0, bData.length));
        }

        // Fixes the window to the size transformIn centres against and turns off dimming, so only
        // the backdrop colour set in transformIn covers what lies behind.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.height = BLSettings.P_HEIGHT;
        lp.width = BLSettings.P_WIDTH;
        lp.dimAmount = 0.0f;
        getWindow().setAttributes(lp);
    }

    private void findView() {
        mBodyLayout = (ImageView) findViewById(R.id.body_layout);
        mModuleImageView = (ImageView) findViewById(R.id.module_icon_view);
        mMenuLayout = (CircleMenuLayout) findViewById(R.id.menu_layout);
    }

    private void setListener() {
        mBodyLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {

                // Records a collapse event with the module id and device id before reversing the
                // animation.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("moduleId", mBlModuleInfo.getModuleId());
                params.put("did", mBlModuleInfo.getDid());
                BLAppStatsticUtils.setEventOnClick("module_collapse", params);
                transformOut();
            }
        });
        // The pre-draw hook fires after layout, when the icon has the real size given by the
        // layout file.
        mModuleImageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {

                // Removed first so the hook runs once; transformIn changes the layout params,
                // which would otherwise bring another pre-draw pass and restart the animation.
                mModuleImageView.getViewTreeObserver().removeOnPreDrawListener(this);
                // Read before transformIn overwrites the width and height with the source size;
                // these are the sizes the icon scales up to.
                mTarWidth = mModuleImageView.getWidth();
                mTarHeight = mModuleImageView.getHeight();
                transformIn();
                return true;
            }
        });
    }

    /**
     * Rebuilds the menu from initAction plus one leading item; a null module leaves the menu
     * empty.
     */
    private void initView() {
        if (mBlModuleInfo != null) {
            mMenuLayout.removeAllViews();
            List<BLRMActionsInfo> bleActionsInfos = initAction();
            int padding = BLCommonUtils.dip2px(this, 6);
            // Runs size + 1 times and item i shows action i - 1, so with four actions, items 1 to
            // 4 carry them after the leading item.
            for (int i = 0; i < bleActionsInfos.size() + 1; i++) {
                View view = getLayoutInflater().inflate(R.layout.module_menu_item_layout, null);
                ImageView iconImageView = (ImageView) view.findViewById(R.id.menu_icon_view);
                TextView nameTextView = (TextView) view.findViewById(R.id.menu_name_view);
                // The first item has no action and opens the module page
                if (i == 0) {
                    view.setTag(null);
                    nameTextView.setText(R.string.str_add_more);
                    iconImageView.setImageResource(R.drawable.icon_action_more);
                } else {
                    nameTextView.setText(bleActionsInfos.get(i - 1).getName());
                    view.setTag(bleActionsInfos.get(i - 1));
                    // Every type except 14 and 20 gets a drawable id from initAction. Types 14 and
                    // 20 build their items from stored buttons, whose drawable id may be 0.
                    if (mBlModuleInfo.getType() != 14 && mBlModuleInfo.getType() != 20) {
                        iconImageView.setImageResource(bleActionsInfos.get(i - 1).getIconResId());
                    } else {
                        if (bleActionsInfos.get(i - 1).getIconResId() != 0) {
                            iconImageView.setImageResource(bleActionsInfos.get(i - 1).getIconResId());
                        } else {
                            // An item without a drawable gets a padded white circle with the image
                            // centred inside. The image is loaded from the button's background
                            // path, or a default channel icon is shown when the path is empty.
                            iconImageView.setPadding(padding, padding, padding, padding);
                            iconImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            iconImageView.setBackgroundResource(R.drawable.icon_circle_white);

                            if (TextUtils.isEmpty(bleActionsInfos.get(i - 1).getIconPath())) {
                                iconImageView.setImageResource(R.drawable.stb_default_channel_icon);
                            } else {
                                BLImageLoaderUtils.getInstence(this).displayImage(bleActionsInfos.get(i - 1).getIconPath(), iconImageView, null);
                            }

                        }
                    }
                }
                // The click handler reads the action back from the tag, so the leading item passes
                // null to switchActioon.
                view.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void doOnClick(View v) {
                        BLRMActionsInfo bleActionsInfo = (BLRMActionsInfo) v.getTag();
                        switchActioon(bleActionsInfo);
                    }
                });
                mMenuLayout.addView(view);
            }
        }

    }

    /**
     * Builds the shortcut list for the module's type. A type matched by no branch gets an empty
     * list, which leaves only the leading item.
     */
    private List<BLRMActionsInfo> initAction() {
        List<BLRMActionsInfo> result = new ArrayList<BLRMActionsInfo>();
        if (mBlModuleInfo.getType() == 10) {
            // Also loads the saved Ac state and requests the code product that controlRMAc needs
            // before it can send.
            queryRmAcInfo();
            // The type values set here are what controlRMAc switches on: 0 for on, 2 for up, 3 for
            // down and 1 for off.
            BLRMActionsInfo on = new BLRMActionsInfo();
            on.setName(getString(R.string.str_scene_batch_switch_open));
            on.setType(0);
            on.setIconResId(R.drawable.icon_action_on);
            result.add(on);

            BLRMActionsInfo addDir = new BLRMActionsInfo();
            addDir.setName(getString(R.string.str_devices_temperature_up));
            addDir.setType(2);
            addDir.setIconResId(R.drawable.icon_action_add);
            result.add(addDir);

            BLRMActionsInfo minusDir = new BLRMActionsInfo();
            minusDir.setName(getString(R.string.str_devices_temperature_down));
            minusDir.setType(3);
            minusDir.setIconResId(R.drawable.icon_action_minuse);
            result.add(minusDir);

            BLRMActionsInfo off = new BLRMActionsInfo();
            off.setName(getString(R.string.str_scene_batch_switch_close));
            off.setType(1);
            off.setIconResId(R.drawable.icon_action_off);
            result.add(off);
        }
        else if (mBlModuleInfo.getType() == 12 || mBlModuleInfo.getType() == 11
                || BLModuleType.isNewTvStb(mBlModuleInfo.getType())) {
            // These actions are identified by function string, which controlRmTv later looks up as
            // a stored button function for the module.
            BLRMActionsInfo power = new BLRMActionsInfo();
            power.setName(getString(R.string.str_appliances_timing_state));
            power.setFuncation("power");
            power.setIconResId(R.drawable.icon_action_switch);
            result.add(power);

            // Only types 11 and 24 get the extra mode-switch item, so their list holds five
            // actions while the other types in this branch hold four.
            if (mBlModuleInfo.getType() == 11 || mBlModuleInfo.getType() == 24) {
                BLRMActionsInfo tvAv = new BLRMActionsInfo();
                tvAv.setFuncation("tv_av");
                tvAv.setName(getString(R.string.str_devices_change_mode));
                tvAv.setIconResId(R.drawable.icon_av_tv);
                result.add(tvAv);
            }

            BLRMActionsInfo mute = new BLRMActionsInfo();
            mute.setFuncation("mute");
            mute.setName(getString(R.string.str_devices_mute));
            mute.setIconResId(R.drawable.icom_mute);
            result.add(mute);

            BLRMActionsInfo channelUp = new BLRMActionsInfo();
            channelUp.setFuncation("channel_up");
            channelUp.setName(getString(R.string.str_devices_channel_up));
            channelUp.setIconResId(R.drawable.icon_action_add);
            result.add(channelUp);

            BLRMActionsInfo channelDown = new BLRMActionsInfo();
            channelDown.setFuncation("channel_down");
            channelDown.setName(getString(R.string.str_devices_channel_down));
            channelDown.setIconResId(R.drawable.icon_action_minuse);
            result.add(channelDown);

        }
        else if (mBlModuleInfo.getType() == 20 || mBlModuleInfo.getType() == 14) {
            // Channel buttons come from the database, capped at three; five stored buttons give
            // three items.
            List<BLRmButtonInfo> btnList = queryChannelBtnInfo();

            int size = btnList.size() > 3 ? 3 : btnList.size();
            for (int i = 0; i < size; i++) {
                BLRMActionsInfo channel = new BLRMActionsInfo();
                channel.setName(btnList.get(i).getName());
                channel.setIconPath(btnList.get(i).getBackgroud());
                channel.setRmBtnInfo(btnList.get(i));
                result.add(channel);
            }
        }
        else if (mBlModuleInfo.getType() == 23) {

            try {
                BLRmButtonInfoDao rmBtnDao = new BLRmButtonInfoDao(getHelper());
                // The off button comes first when it is stored, followed by up to three custom
                // buttons, so this list holds at most four actions.
                BLRmButtonInfo offInfo = rmBtnDao.queryBtnInfoByFuncation(mBlModuleInfo.getModuleId(), "off");
                if (offInfo != null) {
                    BLRMActionsInfo off = new BLRMActionsInfo();
                    off.setName(offInfo.getName());
                    off.setIconResId(R.drawable.icon_action_off);
                    off.setRmBtnInfo(offInfo);
                    result.add(off);
                }

                List<BLRmButtonInfo> btnList = rmBtnDao.queryCustomBtnlist(mBlModuleInfo.getModuleId());
                int size = btnList.size() > 3 ? 3 : btnList.size();

                for (int i = 0; i < size; i++) {
                    BLRMActionsInfo command = new BLRMActionsInfo();
                    command.setName(btnList.get(i).getName());
                    // The first "|"-separated field of the button's extend is parsed as an integer
                    // that picks the icon. For example, an extend beginning "1|" selects the cool
                    // icon, while values outside 0 to 4 leave the drawable id at 0.
                    String[] split = btnList.get(i).getExtend().split("\\|");
                    int wind = Integer.parseInt(split[0]);
                    switch (wind) {

                        case 0:
                            command.setIconResId(R.drawable.icon_shortcut_ac_auto);
                            break;
                        case 1:
                            command.setIconResId(R.drawable.icon_shortcut_ac_cool);
                            break;
                        case 2:
                            command.setIconResId(R.drawable.icon_shortcut_ac_humidity);
                            break;
                        case 3:
                            command.setIconResId(R.drawable.icon_shortcut_ac_wind);
                            break;
                        case 4:
                            command.setIconResId(R.drawable.icon_shortcut_ac_heat);
                            break;
                        default:

                            break;
                    }
                    command.setRmBtnInfo(btnList.get(i));
                    result.add(command);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        else if (mBlModuleInfo.getType() == 19 || mBlModuleInfo.getType() == 21
                || mBlModuleInfo.getType() == 18 || mBlModuleInfo.getType() == 22) {
            try {
                // Collects the on, stop and off buttons in that order, skipping any that are not
                // stored; with only on and off stored, the menu shows those two.
                List<BLRmButtonInfo> rmBtnlist = new ArrayList<BLRmButtonInfo>();
                BLRmButtonInfoDao rmBtnDao = new BLRmButtonInfoDao(getHelper());
                BLRmButtonInfo onInfo = rmBtnDao.queryBtnInfoByFuncation(mBlModuleInfo.getModuleId(), "on");
                BLRmButtonInfo stopInfo = rmBtnDao.queryBtnInfoByFuncation(mBlModuleInfo.getModuleId(), "stop");
                BLRmButtonInfo offInfo = rmBtnDao.queryBtnInfoByFuncation(mBlModuleInfo.getModuleId(), "off");
                if (onInfo != null) {
                    rmBtnlist.add(onInfo);
                }
                if (stopInfo != null) {
                    rmBtnlist.add(stopInfo);
                }
                if (offInfo != null) {
                    rmBtnlist.add(offInfo);
                }
                int size = rmBtnlist.size() > 3 ? 3 : rmBtnlist.size();

                for (int i = 0; i < size; i++) {
                    BLRMActionsInfo command = new BLRMActionsInfo();
                    // The function is copied so that controlRmTv, which handles these types, can
                    // look the codes up by it. The icon follows the function: off and stop have
                    // their own icons, and anything else uses the on icon.
                    command.setFuncation(rmBtnlist.get(i).getFunction());
                    command.setName(rmBtnlist.get(i).getName());
                    if (rmBtnlist.get(i).getFunction().equals("off")) {
                        command.setIconResId(R.drawable.icon_action_off);
                    }
                    else if (rmBtnlist.get(i).getFunction().equals("stop")) {
                        command.setIconResId(R.drawable.icon_action_stop);
                    }
                    else {
                        command.setIconResId(R.drawable.icon_action_on);
                    }
                    command.setRmBtnInfo(rmBtnlist.get(i));
                    result.add(command);
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Puts the icon back at the caller's rectangle, then animates it to the window centre at its
     * laid-out size.
     */
    private void transformIn() {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mModuleImageView.getLayoutParams();
        lp.width = mWidth;
        lp.height = mHeight;
        // The top margin is the source Y less mStatusHeight, which is 0 from KitKat on.
        lp.topMargin = mLocationY - mStatusHeight;
        lp.leftMargin = mLocationX;
        mModuleImageView.setLayoutParams(lp);

        // Scale is target size over source size, e.g. 400/200 = 2.0. The translation moves the
        // icon's centre to the window centre: with P_WIDTH 1080, X 100 and width 200, the shift is
        // 540 - 200 = 340 pixels. Halving uses integer division.
        ViewPropertyAnimator.animate(mModuleImageView).setDuration(150).scaleX((float) mTarWidth / (float) mWidth).scaleY((float) mTarHeight / (float) mHeight)
                .translationX(BLSettings.P_WIDTH / 2 - (mLocationX + mWidth / 2)).translationY((BLSettings.P_HEIGHT + mStatusHeight) / 2 - (mLocationY + mHeight / 2))
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // After the icon lands, the device time-difference check runs and the menu
                        // is built, then grown from zero scale and alpha over 100 ms.
                        queryModeDevice();

                        ViewHelper.setAlpha(mMenuLayout, 0.0f);
                        ViewHelper.setScaleX(mMenuLayout, 0.0f);
                        ViewHelper.setScaleY(mMenuLayout, 0.0f);
                        initView();
                        ViewPropertyAnimator.animate(mMenuLayout).setDuration(100).alpha(1.0f).scaleX(1.0f).scaleY(1.0f).setListener(null);
                    }
                });
        // The backdrop fades in over the same 150 ms as the icon's move.
        ViewHelper.setAlpha(mBodyLayout, 0.0f);
        mBodyLayout.setBackgroundColor(getResources().getColor(R.color.module_layout_bg));
        ViewPropertyAnimator.animate(mBodyLayout).setDuration(150).alpha(1.0f);

    }

    /**
     * Reverses transformIn in two stages: the menu shrinks, then the icon returns. finish runs
     * only after both animations end.
     */
    private void transformOut() {
        mMenuLayout.setClickable(false);
        ViewPropertyAnimator.animate(mMenuLayout).setDuration(100).alpha(0.0f).scaleX(0.0f).scaleY(0.0f).setListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The backdrop is hidden at once rather than faded.
                mBodyLayout.setAlpha(0.0f);
                // Scale 1 and zero translation return the icon to the source rectangle that
                // transformIn put into its layout params.
                ViewPropertyAnimator.animate(mModuleImageView).setDuration(150).scaleX(1).scaleY(1).translationX(0).translationY(0)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                finish();
                            }
                        });
            }
        });

    }

    /**
     * Dispatches by module type. Each target method treats a null action as the leading item and
     * opens the module page. Types not listed here do nothing for any item, the leading one
     * included.
     */
    private void switchActioon(BLRMActionsInfo bleActionsInfo) {
        switch (mBlModuleInfo.getType()) {
            case 10:
                controlRmAc(bleActionsInfo);
                break;

            case 11:
            // Types 18, 19, 21 and 22 go through controlRmTv, which looks codes up by the function
            // copied from their on/stop/off buttons in initAction.
            case 12:
            case 18:
            case 19:
            case 21:
            case 22:
            case 24:
            case 25:
            case 27:
                controlRmTv(bleActionsInfo);
                break;
            case 14:
                controlRmTvChannel(bleActionsInfo);
                break;
            case 15:
            case 16:
            case 17:
                controlRmTc(bleActionsInfo);
                break;
            // Types 20 and 23 send the codes stored under the action's own button.
            case 20:
            case 23:
                controlRmComon(bleActionsInfo);
                break;

            default:
                break;
        }
    }

    private void controlRmComon(BLRMActionsInfo bleActionsInfo) {
        if (bleActionsInfo != null) {
            // Codes are looked up by the button's id. A null list from a database error gets the
            // same learn-first toast as an empty one.
            List<BLRmButtonCodeInfo> codes = queryCodeList(bleActionsInfo.getRmBtnInfo());

            if (codes != null && !codes.isEmpty()) {
                mRmSendIrCodeUtils.execute(mBlModuleInfo.getDid(), codes);
            }
            else {
                BLCommonUtils.toastShow(this, R.string.str_devices_learn_button_first);
            }

        }
        else {
            toModuleInfoActivity();
        }
    }

    private void controlRmTc(BLRMActionsInfo bleActionsInfo) {
        if (bleActionsInfo != null) {
            // Codes are looked up by the action's function through queryTcCodeList, which remaps
            // the function for type 15.
            mRmSendIrCodeUtils.execute(mBlModuleInfo.getDid(), queryTcCodeList(bleActionsInfo.getFuncation()));
        }
        else {
            toModuleInfoActivity();
        }
    }

    private void controlRmTvChannel(BLRMActionsInfo bleActionsInfo) {
        if (bleActionsInfo != null) {

            // The channel button's extend holds the channel number, which queryChannelCodeList
            // turns into digit codes. An action without a button sends nothing.
            if (bleActionsInfo.getRmBtnInfo() != null) {
                mRmSendIrCodeUtils.execute(mBlModuleInfo.getDid(), queryChannelCodeList(bleActionsInfo.getRmBtnInfo().getExtend()));
            }

        }
        else {
            toModuleInfoActivity();
        }
    }

    /**
     * If the stored button for the function has an extend naming a module with devices, those
     * devices are run as a scene through BLSceneExecutAlert. Otherwise the scene editor opens with
     * resCode, so onActivityResult can attach the new scene to the button.
     */
    private void existBtnScene(String funcation, final int resCode) {
        try {
            BLRmButtonInfo queryBtnInfoByFuncation = new BLRmButtonInfoDao(getHelper()).queryBtnInfoByFuncation(mBlModuleInfo.getModuleId(), funcation);
            if (queryBtnInfoByFuncation != null && !TextUtils.isEmpty(queryBtnInfoByFuncation.getExtend())) {
                List<BLModuleDevInfo> moduleDevLis = new BLModuleDevTableDao(getHelper()).queryModuleDevList(queryBtnInfoByFuncation.getExtend());

                if (!moduleDevLis.isEmpty()) {
                    new BLSceneExecutAlert().executeScene(this, queryBtnInfoByFuncation.getName(), moduleDevLis, false);
                }
                else {
                    toAddSceneActivity(resCode);
                }
            }
            else {
                toAddSceneActivity(resCode);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void toAddSceneActivity(int resCode) {
        Intent intent = new Intent();
        // The suggested scene name is the module name, a dash, and the open or close label chosen
        // by resCode.
        intent.putExtra("INTENT_NAME", mBlModuleInfo.getName() + "-"
                + (resCode == RES_CODE_ON ? getString(R.string.str_devices_tv_open) : getString(R.string.str_devices_tv_close)));
        intent.setClass(this, SceneEditActivity.class);
        startActivityForResult(intent, resCode);
    }

    private void controlRmTv(BLRMActionsInfo bleActionsInfo) {
        if (bleActionsInfo != null) {
            // Records a shortcut event with the module id, device id and the action's function
            // before sending.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("moduleId", mBlModuleInfo.getModuleId());
            params.put("did", mBlModuleInfo.getDid());
            params.put("actionId", bleActionsInfo.getFuncation());
            BLAppStatsticUtils.setEventOnClick("module_shortcut", params);
            controlRmTv(bleActionsInfo.getFuncation());
        }
        else {
            toModuleInfoActivity();
        }

    }

    private void controlRmAc(BLRMActionsInfo bleActionsInfo) {
        if (bleActionsInfo != null) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("moduleId", mBlModuleInfo.getModuleId());
            params.put("did", String.valueOf(mBlModuleInfo.getType()));
            BLAppStatsticUtils.setEventOnClick("module_shortcut", params);
            controlRMAc(bleActionsInfo.getType());
        }
        else {
            toModuleInfoActivity();
        }
    }

    /**
     * Applies the tapped action to the saved Ac state, builds one IR code from that state with
     * BLIrdaConLib, sends it as hex, and saves the state.
     */
    private void controlRMAc(int type) {

        if (!mInControl) {
            if (mBLIrdaConProduct == null) {
                return;
            }
            // The code file path is CONCODE_PATH plus the MD5 of the relation's code URL, so it
            // relies on queryRmAcInfo having loaded mModuleRelationInfo.
            String path = BLStorageUtils.CONCODE_PATH + File.separator + BLEncryptUtils.MD5String(mModuleRelationInfo.getCodeUrl());

            // A stored temperature of 0 becomes 28, but only when the product has at least one
            // status entry.
            if (mCloudAcInfo.getTem() == 0) {

                if (mBLIrdaConProduct.status_count >= 1) {
                    mCloudAcInfo.setTem(28);
                }
            }
            // keyIndex stays 0 for on and off; up and down use 2 and 3.
            int keyIndex = 0;

            // For type 1, the status becomes 1 when the product has exactly one status entry, and
            // 0 otherwise.
            if (type == 1) {
                if (mBLIrdaConProduct.status_count == 1) {
                    mCloudAcInfo.setStatus(1);
                }
                else {
                    mCloudAcInfo.setStatus(0);
                }

            }
            else if (type == 0) {
                keyIndex = 0;
                mCloudAcInfo.setStatus(1);
            }
            else if (type == 2) {
                // Up first turns the state on if it was off, then raises the temperature by one
                // while it is below max_temperature. With max 30, a setting of 29 becomes 30 and
                // stays 30 on the next tap. Without temperature support, only the status is set.
                keyIndex = 2;
                if (mCloudAcInfo.getStatus() == 0) {
                    mCloudAcInfo.setStatus(1);
                }
                if (mHasTemp) {
                    int tem = mCloudAcInfo.getTem();
                    if (tem < mBLIrdaConProduct.max_temperature) {
                        mCloudAcInfo.setTem(tem + 1);
                    }
                }
                else {
                    mCloudAcInfo.setStatus(1);
                }

            }
            else if (type == 3) {
                // Down mirrors up, stepping the temperature by one toward min_temperature.
                keyIndex = 3;
                if (mCloudAcInfo.getStatus() == 0) {
                    mCloudAcInfo.setStatus(1);
                }
                if (mHasTemp) {
                    int tem = mCloudAcInfo.getTem();
                    if (tem > mBLIrdaConProduct.min_temperature) {
                        mCloudAcInfo.setTem(tem - 1);
                    }
                }
                else {
                    mCloudAcInfo.setStatus(1);
                }

            }
            // The state passed to the library also carries the current hour and minute from
            // BLDateUtils.
            BLIrdaConState irdaConState = new BLIrdaConState();
            irdaConState.status = mCloudAcInfo.getStatus();
            irdaConState.temperature = mCloudAcInfo.getTem();
            irdaConState.mode = mCloudAcInfo.getMode();
            irdaConState.wind_speed = mCloudAcInfo.getWindSpeed();
            irdaConState.hour = BLDateUtils.getCurrrentHour();
            irdaConState.minute = BLDateUtils.getCurrrentMin();
            byte[] sendCode = mBLIrdaConLib.irda_low_data_output(path, keyIndex, 38, irdaConState);
            // The byte result is converted to a hex string before sending.
            mRmSendIrCodeUtils.execute(mBlModuleInfo.getDid(), BLCommonUtils.bytesToHexString(sendCode));

            // The state is saved after the send. A database error is only printed, and the
            // in-memory state still carries the change for later taps on this screen.
            try {
                new BLCloudAcInfoDao(getHelper()).createOrUpdate(mCloudAcInfo);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns null on a database error rather than an empty list; controlRmComon checks for both.
     */
    private List<BLRmButtonCodeInfo> queryCodeList(BLRmButtonInfo btnInfo) {
        try {
            return new BLRmButtonCodeInfoDao(getHelper()).queryCodeListbyBtnId(btnInfo.getButtonId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    private List<BLRmButtonCodeInfo> queryTcCodeList(String function) {

        try {
            // For type 15 only, "all_on" becomes "line_1_on" and every other function becomes
            // "line_1_off"; other types look the function up unchanged.
            if (mBlModuleInfo.getType() == 15) {
                if (function.equals("all_on")) {
                    function = "line_1_on";
                }
                else {
                    function = "line_1_off";
                }
            }
            return new BLRmButtonInfoDao(getHelper()).queryBtnIrCodeListByFuncation(mBlModuleInfo.getModuleId(), function);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns an empty list for null or empty input.
     */
    private List<BLRmButtonCodeInfo> queryChannelCodeList(String channelNum) {
        List<BLRmButtonCodeInfo> result = new ArrayList<BLRmButtonCodeInfo>();

        if (channelNum == null) {
            return result;
        }
        try {
            if (!TextUtils.isEmpty(channelNum)) {
                if (mModuleRelationInfo == null) {
                    // The digit buttons are stored under the related module's id, so the relation
                    // is loaded here if queryRmAcInfo has not done so already.
                    mModuleRelationInfo = new ModuleRelationInfoDao(getHelper()).queryForId(mBlModuleInfo.getModuleId());
                }

                // Each character of the channel number is sent as its own digit button code
                for (int i = 0; i < channelNum.length(); i++) {
                    // For example, "123" queries "1", "2" and "3" under the relation id and keeps
                    // the first code of each. A digit with no stored code is skipped, so the
                    // result can be shorter than the number.
                    String tag = String.valueOf(channelNum.charAt(i));
                    List<BLRmButtonCodeInfo> btnCodeList = new BLRmButtonInfoDao(getHelper()).queryBtnIrCodeListByFuncation(mModuleRelationInfo.getRelationId(), tag);
                    if (btnCodeList != null && !btnCodeList.isEmpty()) {
                        result.add(btnCodeList.get(0));
                    }
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void controlRmTv(String function) {
        try {
            // A missing or empty code list shows the learn-first toast instead of sending.
            List<BLRmButtonCodeInfo> queryBtnIrCodeListByFuncation = new BLRmButtonInfoDao(getHelper()).queryBtnIrCodeListByFuncation(mBlModuleInfo.getModuleId(), function);
            if (queryBtnIrCodeListByFuncation == null || queryBtnIrCodeListByFuncation.isEmpty()) {
                BLCommonUtils.toastShow(this, R.string.str_devices_learn_button_first);
            }
            else {
                mRmSendIrCodeUtils.execute(mBlModuleInfo.getDid(), queryBtnIrCodeListByFuncation);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void toModuleInfoActivity() {
        // The presenter opens the module page, and this activity finishes when the presenter's
        // callback reports back.
        mBLModuleDevPresenter.toRmModuleActivity(mBlModuleInfo, new BLModuleDevModel.OnQueryDeviceStateListener() {

            @Override
            public void onPostExecute(BLStdControlResult result) {
                finish();
            }
        });
    }

    /**
     * Loads or creates the Ac state and starts the product request whose result controlRMAc needs.
     */
    private void queryRmAcInfo() {
        try {
            mCloudAcInfo = new BLCloudAcInfoDao(getHelper()).queryForId(mBlModuleInfo.getModuleId());
            // A module with no saved state starts from a fresh record that holds only its module
            // id.
            if (mCloudAcInfo == null) {
                mCloudAcInfo = new BLCloudAcInfo();
                mCloudAcInfo.setModuleId(mBlModuleInfo.getModuleId());
            }

            mBLIrdaConLib = new BLIrdaConLib();
            if (mModuleRelationInfo == null) {
                mModuleRelationInfo = new ModuleRelationInfoDao(getHelper()).queryForId(mBlModuleInfo.getModuleId());
            }

            // The product arrives through this listener; mHasTemp is false only when all four
            // counts are zero.
            BLCloudAcPrensenter.init(this, mModuleRelationInfo.getCodeUrl()).getCloudAcModule(new BLCloudAcPrensenter.LoadIrCodeListener() {

                @Override
                public void complete(BLIrdaConProduct blIrdaConProduct) {
                    // A null product leaves mHasTemp unchanged and keeps controlRMAc from sending.
                    mBLIrdaConProduct = blIrdaConProduct;
                    if (mBLIrdaConProduct == null) {
                        return;
                    }
                    if (mBLIrdaConProduct.mode_count == 0 && mBLIrdaConProduct.status_count == 0 && mBLIrdaConProduct.windirect_count == 0
                            && mBLIrdaConProduct.windspeed_count == 0) {
                        mHasTemp = false;
                    }
                    else {
                        mHasTemp = true;
                    }
                }
            });

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        transformOut();
    }

    private void queryModeDevice() {
        if (!TextUtils.isEmpty(mBlModuleInfo.getDid())) {
            mDeviceInfo = mApplication.mBLDeviceManager.queryDeivceFromCache(mBlModuleInfo.getDid());
            // The time difference is queried only when the cached device reports 0. A module
            // without a did, or whose device is not cached, is skipped.
            if (mDeviceInfo != null && mDeviceInfo.getTimeDiff() == 0) {
                new BLQueryDeviceTimeDiffTask().execute(mDeviceInfo);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            // When finishing, the system exit animation is replaced by none, since transformOut
            // has already played the collapse.
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers an upload still in flight when the activity ends; onPostExecute then returns
        // early without dismissing the dialog itself.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == RES_CODE_ON || requestCode == RES_CODE_OFF) && resultCode == RESULT_OK) {

            // The scene editor returns the created module; its id becomes the extend of the on or
            // off button, which existBtnScene later reads to run the scene.
            BLModuleInfo blModuleInfo = (BLModuleInfo) data.getSerializableExtra("INTENT_MODULE");
            // Both buttons are fetched, or built fresh, because the upload always carries the on,
            // off and channel buttons together.
            BLRmButtonInfo btnOnInfo = queryButtnInfo("on");
            BLRmButtonInfo btnOffInof = queryButtnInfo("off");
            if (requestCode == RES_CODE_ON) {
                btnOnInfo.setExtend(blModuleInfo.getModuleId());
            }
            else {
                btnOffInof.setExtend(blModuleInfo.getModuleId());
            }

            // The edited button is passed as the task parameter, so only that button is saved
            // locally after a successful upload.
            new EditStbChannelTask(btnOnInfo, btnOffInof).execute(requestCode == RES_CODE_ON ? btnOnInfo : btnOffInof);
        }
    }

    private BLRmButtonInfo queryButtnInfo(String functation) {
        BLRmButtonInfo btnInfo = null;
        try {
            btnInfo = new BLRmButtonInfoDao(getHelper()).queryBtnInfoByFuncation(mBlModuleInfo.getModuleId(), functation);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // A missing button is built in memory with type 2, the module id and the function. A
        // function ending in "on" gets the open label and any other gets the close label. Nothing
        // is saved here.
        if (btnInfo == null) {
            btnInfo = new BLRmButtonInfo();
            btnInfo.setType(2);
            btnInfo.setName(functation.endsWith("on") ? getString(R.string.str_devices_tv_open) : getString(R.string.str_devices_tv_close));
            btnInfo.setModuleId(mBlModuleInfo.getModuleId());
            btnInfo.setFunction(functation);
        }
        return btnInfo;
    }

    private List<BLRmButtonInfo> queryChannelBtnInfo() {
        // Returns null if the query fails.
        List<BLRmButtonInfo> btnlist = null;
        try {
            btnlist = new BLRmButtonInfoDao(getHelper()).queryChannelBtnlist(mBlModuleInfo);

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return btnlist;
    }

    /**
     * Uploads the module with its whole button list to the family service. On success it stores
     * the new family version and the edited button.
     */
    private class EditStbChannelTask extends AsyncTask<BLRmButtonInfo, Void, FamilyEditResult> {

        private List<BLRmButtonInfo> btnList = new ArrayList<BLRmButtonInfo>();
        private BLProgressDialog     progressDialog;
        private BLRmButtonInfo       editBtnInfo;

        public EditStbChannelTask(BLRmButtonInfo btnOn, BLRmButtonInfo btnOffInof) {
            // Null buttons are filled by lookup, so the list starts with on, then off, followed by
            // the channel buttons.
            if (btnOn == null) {
                btnOn = queryButtnInfo("on");
            }
            if (btnOffInof == null) {
                btnOffInof = queryButtnInfo("off");
            }
            btnList.add(btnOn);
            btnList.add(btnOffInof);
            btnList.addAll(queryChannelBtnInfo());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RMModuleControlActivity.this, null);
            // Shared with the activity so onDestroy can close it.
            mProgressDialog = progressDialog;
            progressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(BLRmButtonInfo... params) {

            // Runs on a background thread. If the timestamp request fails or reports an error, no
            // upload is made and null is returned.
            editBtnInfo = params[0];
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(RMModuleControlActivity.this);

            FamilyEditResult familyEditResult = null;
            if (timestampResult != null && timestampResult.getError() == 0) {
                CreateModuleParam param = new CreateModuleParam();
                param.setUserid(AppContents.getUserInfo().getUserId());
                // The request carries the family version held locally; on success it is replaced
                // by the version the server returns.
                param.setVersion(mFamilyInfo.getVersion());

                ModuleInfo moduleinfo = new ModuleInfo();
                moduleinfo.setModuleid(mBlModuleInfo.getModuleId());
                moduleinfo.setFamilyid(mFamilyInfo.getFamilyId());
                moduleinfo.setModuletype(mBlModuleInfo.getType());
                moduleinfo.setFollowdev(mBlModuleInfo.getFollowDev());
                moduleinfo.setName(mBlModuleInfo.getName());
                moduleinfo.setIcon(mBlModuleInfo.getIconPath());
                moduleinfo.setRoomid(mBlModuleInfo.getRoomId());
                // The relation info, when loaded, is sent as JSON in the module's extend;
                // otherwise the extend is null.
                moduleinfo.setExtend(mModuleRelationInfo != null ? JSON.toJSONString(mModuleRelationInfo) : null);
                ModuleInfo.ModuleContent moduleContent = new ModuleInfo.ModuleContent();
                moduleContent.setDid(mBlModuleInfo.getDid());
                // All buttons are serialised with fastjson as the content for the module's single
                // device entry.
                String rmCodeContent = JSON.toJSONString(btnList);
                moduleContent.setContent(rmCodeContent);
                moduleinfo.getModuledev().add(moduleContent);
                param.setModuleinfo(moduleinfo);

                String json = JSON.toJSONString(param);
                // The body is AES-encrypted with the key from the timestamp reply. The header
                // signature is the MD5 of the JSON, a fixed string, the timestamp and the user id,
                // concatenated in that order.
                byte[] encryptBody = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);
                UserHeadParam headParam = new UserHeadParam(timestampResult.getTimestamp(), BLEncryptUtils.MD5String(json + "SIGN_SALT_PLACEHOLDER" + timestampResult.getTimestamp()
                        + AppContents.getUserInfo().getUserId()));
                headParam.setLoginsession(AppContents.getUserInfo().getSession());
                headParam.setUserid(AppContents.getUserInfo().getUserId());
                headParam.setFamilyid(mFamilyInfo.getFamilyId());

                familyEditResult = new FamilyHttpPostAccesser(RMModuleControlActivity.this).execute(BLApiUrls.Family.EDIT_MODULE(), mFamilyInfo.getFamilyId(),
                        headParam, encryptBody, FamilyEditResult.class);
            }

            return familyEditResult;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            // Once the activity is finishing, neither the family info nor the button is updated;
            // onDestroy dismisses the dialog then.
            if (RMModuleControlActivity.this.isFinishing()) {
                return;
            }
            // Only error code 0 updates the family record and saves the button; any other result,
            // or null, just closes the dialog.
            if (result != null && result.getError() == 0) {
                mFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mFamilyInfo);

                createOrUpdateInfo(editBtnInfo);
            }
            progressDialog.dismiss();
        }

        /**
         * Writes the edited button to the local table, which inserts it when queryButtnInfo built
         * it fresh.
         */
        private void createOrUpdateInfo(BLRmButtonInfo btnInfo) {
            try {
                new BLRmButtonInfoDao(getHelper()).createOrUpdate(btnInfo);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

    }
}
