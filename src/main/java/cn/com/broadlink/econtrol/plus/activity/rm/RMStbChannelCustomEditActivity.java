/*
 * Lets the user add or edit a custom set-top-box channel button with a name, a numeric channel
 * number, an optional icon, and the box's area and operator shown for reference. On save, the
 * inputs are first checked against the module's stored buttons. Next, each character of the
 * channel number is checked for a learned IR code on the related TV module; if any are missing,
 * the save stops and a study prompt appears. When every check passes, a background task rebuilds
 * the module's full button list as JSON and sends an encrypted module edit to the family server.
 * On success it uploads the channel as feedback, stores the new family version and the button
 * locally, and returns to the channel list. Area and operator come from the launching intent, or
 * are looked up by id in the cloud when either is absent.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.activity.imagelib.dao.bean.UpdateTypeBean;
import cn.com.broadlink.econtrol.plus.activity.imagelib.view.ImageLibMainActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.ModuleRelationInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostFileAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleParam;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.FeedbackParam;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.QueryRmAreaInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.QueryRmCityInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.RmCityInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmCustomChannelUploadInfo;
import cn.com.broadlink.econtrol.plus.http.data.RmQueryProviderInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdk.BLLet;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Shared state: mBtnInfo is null while a new channel is being added and is created during the
 * save, so after a save attempt it always holds the button that was sent to the server.
 */
public class RMStbChannelCustomEditActivity extends TitleActivity {

    /**
     * Request code for the image library screen; onActivityResult reacts only to this value.
     */
    private static final int EDIT_ICON = 4;

    /**
     * Button being edited, from the "INTENT_BTN" extra; null means a new channel, and contentStr
     * then creates it and keeps it here.
     */
    private BLRmButtonInfo        mBtnInfo;

    private BLModuleInfo          mModuleInfo;
    /**
     * Module whose learned IR codes are checked digit by digit. It is either mModuleInfo itself,
     * for new-style TV STB module types, or the module linked through mModuleRelationInfo. If it
     * stays null, the learned-code check is skipped.
     */
    private BLModuleInfo          mTVModuleInfo;

    /**
     * Relation record from the intent or the database; it supplies the province, city and provider
     * ids for QueryAddressTask and is serialized into the module's extend field on save.
     */
    private ModuleRelationInfo    mModuleRelationInfo;
    private RmCityInfo            mRmCityInfo;
    private RmQueryProviderInfoResult.ProviderInfo mProviderInfo;

    private TextView              mAddressView;
    private TextView              mProviderView;
    private InputTextView         mChannelNameView;
    private InputTextView             mChannelNumView;
    private ImageView             mIconImage;
    private TextView              mTVNameHintView;
    private TextView              mTvNumHintView;
    private BLImageLoaderUtils    mBlImageLoaderUtils;

    private LinearLayout          mIconContent;
    private RelativeLayout        mIconLayout;

    /**
     * Volatile because onActivityResult writes it on the main thread while contentStr reads it on
     * the save task's background thread. Null means no new icon was picked, so the button keeps
     * its current background.
     */
    private volatile String       mIconPath;

    /**
     * Holds the save task's dialog so onDestroy can dismiss it if the activity goes away mid-save.
     */
    private BLProgressDialog      mProgressDialog;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_stb_channel_custom_edit_layout);
        setTitle(R.string.str_devices_add_tv_station);
        setBackWhiteVisible();

        // mModuleInfo from "INTENT_MODULE" is required: queryTVModuleInfo, checkName, checkNum and
        // the save task all read it without a null check.
        mBtnInfo = ( BLRmButtonInfo ) getIntent().getSerializableExtra("INTENT_BTN");
        mModuleInfo = ( BLModuleInfo ) getIntent().getSerializableExtra("INTENT_MODULE");
        mModuleRelationInfo = ( ModuleRelationInfo ) getIntent().getSerializableExtra("INTENT_OBJECT");
        mRmCityInfo = ( RmCityInfo ) getIntent().getSerializableExtra("INTENT_ADDRESS");
        mProviderInfo = ( RmQueryProviderInfoResult.ProviderInfo ) getIntent().getSerializableExtra("INTENT_CAT");

        // Must run before initView, because it may load mModuleRelationInfo from the database, and
        // QueryAddressTask started in initView needs that record's ids.
        queryTVModuleInfo();

        // Cleared before findView and initView, so on creation the icon preview container is
        // hidden and no image is loaded.
        mIconPath = null;
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
        findView();
        setListener();
        initView();
    }

    private void findView() {
        mChannelNameView = ( InputTextView ) findViewById(R.id.tv_name_view);
        mChannelNumView = ( InputTextView ) findViewById(R.id.tv_num_view);
        mAddressView = ( TextView ) findViewById(R.id.address_view);
        mProviderView = ( TextView ) findViewById(R.id.provider_view);
        mTVNameHintView = ( TextView ) findViewById(R.id.tv_name_hint_view);
        mTvNumHintView = ( TextView ) findViewById(R.id.tv_num_hint_view);

        mIconContent = ( LinearLayout ) findViewById(R.id.module_icon);
        mIconLayout = ( RelativeLayout ) findViewById(R.id.module_icon_content);
        mIconImage = ( ImageView ) findViewById(R.id.module_icon_content_img);

        // With mIconPath reset in onCreate, this branch always hides the icon container when
        // called from onCreate.
        if ( mIconPath == null ) {
            mIconContent.setVisibility(View.GONE);
        }
        else {
            mIconContent.setVisibility(View.VISIBLE);
        }
    }

    private void setListener() {
        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.bl_green_nor_color),
                                      new OnSingleClickListener() {
                                          @Override
                                          public void doOnClick( View view ) {
                                              String channelName = mChannelNameView.getTextString();
                                              String channelSerialNum = mChannelNumView.getTextString();
                                              // Short-circuit order matters: checkChannelCode,
                                              // which may open the study dialog, runs only after
                                              // the name and number pass.
                                              if ( checkInputMsg(channelName, channelSerialNum)
                                                      && checkChannelCode(channelSerialNum) ) {
                                                  SaveCustomBtnTask task = new SaveCustomBtnTask();
                                                  // The array order, name then number, is what
                                                  // doInBackground reads as params[0] and params[1].
                                                  task.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,
                                                                         new String[]{ channelName, channelSerialNum });
                                              }
                                          }
                                      });

        mIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                UpdateTypeBean updateTypeBean = new UpdateTypeBean();
                updateTypeBean.setUpdateCmd(2);
                // The module id is attached only when a module is known; otherwise the bean is
                // sent without an id.
                if ( mModuleInfo != null ) {
                    updateTypeBean.setId(mModuleInfo.getModuleId());
                }
                updateTypeBean.setIdType(String.valueOf(2));
                Intent intent = new Intent(RMStbChannelCustomEditActivity.this, ImageLibMainActivity.class);
                intent.putExtra("imagelib_update_cmd", updateTypeBean);
                // The chosen image comes back in onActivityResult under EDIT_ICON.
                startActivityForResult(intent, EDIT_ICON);
            }
        });

        mChannelNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {

            }

            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

            }

            @Override
            public void afterTextChanged( Editable s ) {
                // Any edit clears a previous name error; the name is validated again only on save.
                mTVNameHintView.setVisibility(View.GONE);
            }
        });

        mChannelNumView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {

            }

            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

            }

            @Override
            public void afterTextChanged( Editable s ) {
                mTvNumHintView.setVisibility(View.GONE);
                // Re-validates on every change, so an empty or duplicate number shows its hint
                // while the user types, for example right after the field is cleared.
                checkNum(mChannelNumView.getTextString());
            }
        });
    }

    private void initView() {
        mChannelNameView.getEditText().setTextColor(getResources().getColor(R.color.bl_black_color));
        mChannelNumView.getEditText().setTextColor(getResources().getColor(R.color.bl_black_color));

        // Numeric keyboard with a decimal point allowed; "." is later mapped to the "dot"
        // function. The length filter caps input at five characters, for example "123.4".
        mChannelNumView.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        mChannelNumView.getEditText()
                .setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });

        if ( mBtnInfo != null ) {
            mChannelNameView.setText(mBtnInfo.getName());
            mChannelNumView.setText(mBtnInfo.getExtend());
        }

        // initAddressView needs both values. If either is missing, both are fetched in the
        // background, and the address views keep their layout state until that fetch succeeds.
        if ( mRmCityInfo == null || mProviderInfo == null ) {
            new QueryAddressTask().execute();
        }
        else {
            initAddressView();
        }

        // Because mIconPath is reset in onCreate, nothing is displayed here at creation time; the
        // icon appears only after onActivityResult.
        if ( mIconPath != null ) {
            mBlImageLoaderUtils.displayImage(mIconPath, mIconImage, null);
        }
    }

    private void initAddressView() {
        mAddressView.setVisibility(View.VISIBLE);
        mProviderView.setVisibility(View.VISIBLE);
        // Label, province and city are concatenated with no separator between them.
        mAddressView.setText(getString(R.string.str_devices_set_top_box_area) + mRmCityInfo.getProvince()
                + mRmCityInfo.getCity());
        mProviderView.setText(getString(R.string.str_devices_set_top_box_operator) + mProviderInfo.getProvider());
    }

    /**
     * Both hints are hidden first so only current errors show. Because the name is checked first
     * with a short-circuit, the number hint is not updated when the name fails.
     */
    private boolean checkInputMsg( final String name, final String channelNum ) {
        mTVNameHintView.setVisibility(View.GONE);
        mTvNumHintView.setVisibility(View.GONE);
        return checkName(name) && checkNum(channelNum);
    }

    /**
     * Returns true when every character has a learned code or no TV module is known. Otherwise it
     * builds a quoted list joined by "、" for the message and returns false so the save does not
     * start. Example: channel "1.5" with "1" and the dot unlearned gives the text "\"1\"、\"·\""
     * and strs {"1", "dot"}.
     */
    private boolean checkChannelCode( String channelNum ) {
        final List<String> list = queryChannelCodeList(channelNum);
        if ( list != null ) {
            StringBuffer strBuffer = new StringBuffer();
            for ( int j = 0; j < list.size(); j++ ) {
                strBuffer.append("\"" + list.get(j) + "\"");
                if ( list.size() - 1 != j ) {
                    strBuffer.append("、");
                }
            }

            final String[] strs = new String[list.size()];
            for ( int i = 0; i < list.size(); i++ ) {
                // Converts the display symbol "·" back to the function name "dot", which is the
                // name the study guide receives.
                if ( list.get(i).equals("·") ) {
                    strs[i] = "dot";
                }
                else {
                    strs[i] = list.get(i);
                }
            }

            BLAlert.showDilog(this, null,
                              getString(R.string.str_rm_btn_unstudy_format, strBuffer.toString()),
                              getString(R.string.str_goto_unstudy), getString(R.string.str_common_cancel),
                              new BLDialogOnClickListener() {
                                  @Override
                                  public void onPositiveClick() {
                                      super.onPositiveClick();
                                      toStudy(strs);
                                  }
                              });
            return false;
        }

        return true;
    }

    /**
     * Opens the study guide with the TV module and the function names that still need codes; this
     * screen stays on the back stack.
     */
    private void toStudy( String[] strs ) {
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", mTVModuleInfo);
        intent.putExtra("INTENT_ARRAY", strs);
        intent.setClass(this, RMBtnStduyGuideActivity.class);
        startActivity(intent);
    }

    /**
     * Empty names are rejected with a hint. Otherwise the DAO is asked whether the name exists in
     * this module, with the edited button passed along. A database error is logged and the name
     * counts as valid.
     */
    public boolean checkName( String name ) {
        if ( TextUtils.isEmpty(name) ) {
            mTVNameHintView.setVisibility(View.VISIBLE);
            mTVNameHintView.setText(R.string.str_devices_enter_tv_station_name);
            return false;
        }
        else {
            try {
                // mBtnInfo may be null here when a new channel is being added.
                if ( new BLRmButtonInfoDao(getHelper()).queryBtnExistByName(mModuleInfo.getModuleId(), name,
                        mBtnInfo) ) {
                    mTVNameHintView.setVisibility(View.VISIBLE);
                    mTVNameHintView.setText(R.string.str_tv_channel_exist);
                    return false;
                }
            }
            catch ( SQLException e ) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Same pattern as checkName, applied to the channel number: empty shows a hint, a reported
     * duplicate shows another, and a database error lets the number through.
     */
    public boolean checkNum( String channelNum ) {
        if ( TextUtils.isEmpty(channelNum) ) {
            mTvNumHintView.setVisibility(View.VISIBLE);
            mTvNumHintView.setText(R.string.str_devices_enter_tv_station);
            return false;
        }
        else {
            try {
                if ( new BLRmButtonInfoDao(getHelper()).queryBtnChannelExist(mModuleInfo.getModuleId(),
                        channelNum, mBtnInfo) ) {
                    mTvNumHintView.setVisibility(View.VISIBLE);
                    mTvNumHintView.setText(R.string.str_tv_channel_num_exist);
                    return false;
                }
            }
            catch ( SQLException e ) {
                e.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Builds the whole button list for the module as JSON. It writes the inputs into mBtnInfo,
     * queries the module's buttons by module id and this button's id, appends mBtnInfo, and
     * serializes the list. On a database error it returns null, which then becomes the module
     * content. mBtnInfo is changed even if the server call later fails.
     */
    private String contentStr( String channelName, String channelSerialNum ) {
        String content;
        try {
            if ( mBtnInfo == null ) {
                // A new button created here stays in the field, so retrying after a failed save
                // reuses the same object.
                mBtnInfo = new BLRmButtonInfo();
            }
            mBtnInfo.setName(channelName);
            mBtnInfo.setExtend(channelSerialNum);
            if ( mIconPath != null ) {
                // The background is replaced only when a new icon was chosen; otherwise any
                // existing value is kept.
                mBtnInfo.setBackgroud(mIconPath);
            }
            mBtnInfo.setModuleId(mModuleInfo.getModuleId());
            // Type 3 is set on every saved custom channel button.
            mBtnInfo.setType(3);
            List<BLRmButtonInfo> list = new BLRmButtonInfoDao(getHelper())
                    .queryBtnlistExBtn(mModuleInfo.getModuleId(), mBtnInfo.getButtonId());
            list.add(mBtnInfo);
            content = JSON.toJSONString(list);
        }
        catch ( SQLException e ) {
            e.printStackTrace();
            content = null;
        }
        return content;
    }

    /**
     * Runs on the save task's background thread after the server accepts the edit. It returns
     * silently when area or operator is unknown or the timestamp request fails. The user name is
     * sent as mail if it looks like an e-mail, otherwise as phone, and the response is not
     * checked.
     */
    private void uploadCustomChannel( String channelName, String channelSerialNum ) {
        if ( mRmCityInfo == null || mProviderInfo == null ) {
            return;
        }

        RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(this);

        if ( timestampResult == null || timestampResult.getError() != 0 ) {
            return;
        }

        FeedbackParam feedbackParam = new FeedbackParam();
        feedbackParam.setName(AppContents.getUserInfo().getUserName());
        feedbackParam.setMail(BLCommonUtils.isEmail(AppContents.getUserInfo().getUserName()) ? AppContents
                .getUserInfo().getUserName() : null);
        feedbackParam.setPhone(BLCommonUtils.isEmail(AppContents.getUserInfo().getUserName()) ? null : AppContents
                .getUserInfo().getUserName());

        RmCustomChannelUploadInfo info = new RmCustomChannelUploadInfo();
        info.setChannelName(channelName);
        info.setChannelSerialnum(channelSerialNum);
        info.setCity(mRmCityInfo.getCity());
        info.setProvince(mRmCityInfo.getProvince());

        info.setProvider(mProviderInfo.getProvider());
        info.setUserId(AppContents.getUserInfo().getUserId());
        feedbackParam.setInfo(JSON.toJSONString(info));

        BLHttpPostFileAccessor accessor = new BLHttpPostFileAccessor(this);
        accessor.execute(BLApiUrls.FEEDBACK, null, JSON.toJSONString(feedbackParam), BaseResult.class);
    }

    /**
     * Saves through the family server. The progress dialog is shown before the background work and
     * dismissed afterwards unless the activity is finishing.
     */
    private class SaveCustomBtnTask extends AsyncTask<String, Void, FamilyEditResult> {
        private BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RMStbChannelCustomEditActivity.this,
                                                           R.string.str_common_saving);
            mProgressDialog = progressDialog;
            progressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground( String... params ) {
            String channelName = params[0];
            String channelSerialNum = params[1];
            FamilyEditResult result = null;
            // A failed timestamp request leaves result null, so onPostExecute only dismisses the
            // dialog and nothing is stored.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(RMStbChannelCustomEditActivity.this);
            if ( timestampResult != null && timestampResult.getError() == 0 ) {
                CreateModuleParam param = new CreateModuleParam();
                param.setUserid(AppContents.getUserInfo().getUserId());
                // The family version comes from the static family info on HomePageActivity;
                // onPostExecute replaces it with the server's new version on success.
                param.setVersion(HomePageActivity.mBlFamilyInfo.getVersion());
                ModuleInfo info = new ModuleInfo();
                info.setModuleid(mModuleInfo.getModuleId());
                info.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
                info.setModuletype(mModuleInfo.getType());
                info.setName(mModuleInfo.getName());
                info.setIcon(mModuleInfo.getIconPath());
                info.setFollowdev(mModuleInfo.getFollowDev());
                info.setRoomid(mModuleInfo.getRoomId());
                info.setExtend(mModuleRelationInfo != null ? JSON.toJSONString(mModuleRelationInfo) : null);
                ModuleInfo.ModuleContent content = new ModuleInfo.ModuleContent();
                content.setDid(mModuleInfo.getDid());
                content.setContent(contentStr(channelName, channelSerialNum));
                // A single device content entry carries the module's did and the full button list
                // JSON from contentStr.
                info.getModuledev().add(content);
                param.setModuleinfo(info);
                String contentStr = JSON.toJSONString(param);

                // The body is AES-encrypted with the key from the timestamp response. The header
                // signature is an MD5 over the plaintext JSON, a fixed suffix, the timestamp and
                // the user id, so all four must match what the server expects.
                byte[] encryptBody = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), contentStr);

                UserHeadParam head = new UserHeadParam(timestampResult.getTimestamp(),
                        BLEncryptUtils.MD5String(contentStr + "FAMILY_SERVER_KEY_PLACEHOLDER"
                                + timestampResult.getTimestamp() + AppContents.getUserInfo().getUserId()));
                head.setLoginsession(AppContents.getUserInfo().getSession());
                head.setUserid(AppContents.getUserInfo().getUserId());
                head.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
                FamilyHttpPostAccesser fAccesser = new FamilyHttpPostAccesser(RMStbChannelCustomEditActivity.this);
                result = fAccesser.execute(BLApiUrls.Family.EDIT_MODULE(), HomePageActivity.mBlFamilyInfo.getFamilyId(),
                                           head, encryptBody, FamilyEditResult.class);

                // The feedback upload runs in this same background call, so the progress dialog
                // stays open until it finishes.
                if ( result != null && result.getError() == 0 ) {
                    uploadCustomChannel(channelName, channelSerialNum);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute( FamilyEditResult result ) {
            super.onPostExecute(result);
            // If the activity is finishing, the result is not applied and the local button is not
            // stored; onDestroy dismisses the dialog then.
            if ( isFinishing() ) {
                return;
            }

            // The dialog is dismissed on failure too, and no error message is shown then.
            progressDialog.dismiss();
            if ( result != null && result.getError() == 0 ) {
                // The new version is kept in memory and persisted before the button is written
                // locally, so the next module edit sends the current version.
                HomePageActivity.mBlFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), HomePageActivity.mBlFamilyInfo);
                createOrUpdateBtn();
                Intent intent = new Intent();
                // CLEAR_TOP with SINGLE_TOP returns to an existing RMStbChannelActivity in the
                // task and finishes the activities above it, instead of stacking a new instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setClass(RMStbChannelCustomEditActivity.this, RMStbChannelActivity.class);
                startActivity(intent);
                back();
            }
        }

        private void createOrUpdateBtn() {
            try {
                // Writes mBtnInfo as prepared by contentStr. The server already holds the change
                // at this point, and a database error is only logged.
                new BLRmButtonInfoDao(getHelper()).createOrUpdate(mBtnInfo);
            }
            catch ( SQLException e ) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers a save task still running when the activity is destroyed, since onPostExecute
        // skips its own dismiss while finishing.
        if ( mProgressDialog != null && mProgressDialog.isShowing() ) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);
        switch ( requestCode ) {
            case EDIT_ICON:
                if ( resultCode == RESULT_OK ) {
                    // Keeps the previous path when the result has no "INTENT_PHONE" extra.
                    mIconPath = data.getStringExtra("INTENT_PHONE") == null ? mIconPath : data
                            .getStringExtra("INTENT_PHONE");
                    if ( mIconPath != null ) {
                        mBlImageLoaderUtils.displayImage(mIconPath, mIconImage, null);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills mModuleRelationInfo from the database, keyed by module id, when the intent did not
     * supply it. It then picks the TV module used for the learned-code check. A database error
     * leaves mTVModuleInfo null, which disables that check.
     */
    private void queryTVModuleInfo() {
        try {
            if ( mModuleRelationInfo == null ) {
                mModuleRelationInfo = new ModuleRelationInfoDao(getHelper()).queryForId(mModuleInfo.getModuleId());
            }
            if ( BLModuleType.isNewTvStb(mModuleInfo.getType()) ) {
                mTVModuleInfo = mModuleInfo;
            }
            else if ( mModuleRelationInfo != null ) {
                mTVModuleInfo = new BLModuleInfoDao(getHelper()).queryForId(mModuleRelationInfo.getRelationId());
            }
        }
        catch ( SQLException e ) {
            e.printStackTrace();
        }
    }

    // Returns the characters of the channel number whose IR code has not been learned yet, or null if all are learned or no TV module is known.
    private List<String> queryChannelCodeList( String channelSerialNum ) {
        if ( TextUtils.isEmpty(channelSerialNum) || mTVModuleInfo == null ) {
            return null;
        }

        List<String> list = null;
        try {
            // Each character is a function name, so repeated digits are checked and listed
            // separately. For example, "22" with no code for "2" yields ["2", "2"], and "12"
            // missing only "2" yields ["2"].
            for ( int i = 0; i < channelSerialNum.length(); i++ ) {
                String function = String.valueOf(channelSerialNum.charAt(i));
                String irNum = String.valueOf(channelSerialNum.charAt(i));
                if ( function.equals(".") ) {
                    function = "dot";
                    irNum = "·";
                }

                List<BLRmButtonCodeInfo> codeList = new BLRmButtonInfoDao(getHelper())
                        .queryBtnIrCodeListByFuncation(mTVModuleInfo.getModuleId(), function);
                // A character counts as unlearned when no rows come back or the first row's code
                // is empty; only the first row is examined.
                if ( codeList == null || codeList.isEmpty() || TextUtils.isEmpty(codeList.get(0).getCode()) ) {
                    if ( list == null ) {
                        list = new ArrayList<String>();
                    }

                    list.add(irNum);
                }
            }

        }
        catch ( SQLException e ) {
            // A database error ends the loop and returns whatever was collected so far; null is
            // treated as all learned.
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Resolves the relation's province, city and provider ids into names through the IR cloud API
     * and then fills the address views.
     */
    private class QueryAddressTask extends AsyncTask<Void, Void, Void> {
        private QueryRmCityInfoResult      cityInfoResult;
        private RmQueryProviderInfoResult providerInfoResult;

        @Override
        protected Void doInBackground( Void... params ) {
            try {
                // The lookup runs only when the relation has nonzero province and city ids;
                // otherwise both results stay null and onPostExecute leaves the views alone.
                if ( mModuleRelationInfo != null && mModuleRelationInfo.getProvinceid() != 0 &&
                        mModuleRelationInfo.getCityid() != 0 ) {
                    BLHttpPostAccessor accessor = new BLHttpPostAccessor(RMStbChannelCustomEditActivity.this);
                    String postJson;
                    UserHeadParam param = new UserHeadParam();
                    param.setLoginsession(AppContents.getUserInfo().getSession());
                    param.setUserid(AppContents.getUserInfo().getUserId());
                    param.setLanguage(BLCommonUtils.getLanguage());
                    param.setLicenseid(BLLet.getLicenseId());
                    // The timestamp is in seconds since the epoch.
                    param.setTimestamp(String.valueOf((System.currentTimeMillis()) / 1000));
                    JSONObject jobj1 = new JSONObject();
                    jobj1.put("locateid", mModuleRelationInfo.getProvinceid());
                    postJson = jobj1.toString();
                    // The sign is computed over the URL with its query string removed; the regex
                    // drops "?" and everything after it, so ".../path?x=1" becomes ".../path". The
                    // same header object is re-signed before each request.
                    param.setSign(BLApiUrls.IrdaAPI.CLOUD_AREA_BY_ID().replaceAll("\\?.+", ""), null);
                    QueryRmAreaInfoResult result = accessor.execute(BLApiUrls.IrdaAPI.CLOUD_AREA_BY_ID(), param,
                                                                    postJson, QueryRmAreaInfoResult.class);

                    JSONObject jobj = new JSONObject();
                    jobj.put("locateid", mModuleRelationInfo.getCityid());
                    postJson = jobj.toString();
                    param.setSign(BLApiUrls.IrdaAPI.CLOUD_AREA_BY_ID().replaceAll("\\?.+", ""), null);
                    QueryRmAreaInfoResult cityResult = accessor.execute(BLApiUrls.IrdaAPI.CLOUD_AREA_BY_ID(), param,
                                                                        postJson, QueryRmAreaInfoResult.class);

                    cityInfoResult = new QueryRmCityInfoResult();
                    // The first nonzero error wins, so a province failure is reported ahead of a
                    // city failure; the names are read only when both succeed.
                    cityInfoResult.setError(result.getError() != 0 ? result.getError() : cityResult.getError());
                    cityInfoResult.setMsg(result.getError() != 0 ? result.getMsg() : cityResult.getMsg());

                    if ( cityInfoResult.getError() == 0 ) {
                        RmCityInfo info = new RmCityInfo();
                        info.setProvince(result.getRespbody().getName());
                        info.setCity(cityResult.getRespbody().getName());
                        cityInfoResult.setData(info);
                    }

                    jobj = new JSONObject();
                    jobj.put("providerid", mModuleRelationInfo.getProviderid());
                    postJson = jobj.toString();
                    param.setSign(BLApiUrls.IrdaAPI.CLOUD_PROVIDER_BY_ID().replaceAll("\\?.+", ""), null);
                    providerInfoResult = accessor.execute(BLApiUrls.IrdaAPI.CLOUD_PROVIDER_BY_ID(), param, postJson,
                                                          RmQueryProviderInfoResult.class);
                }
            }
            catch ( Exception e ) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute( Void aVoid ) {
            super.onPostExecute(aVoid);
            // All conditions must hold, including both data objects and a live activity, before
            // the fields are replaced and the views are shown.
            if ( providerInfoResult != null && providerInfoResult.getError() == 0 &&
                    providerInfoResult.getData() != null && cityInfoResult != null && cityInfoResult.getError() == 0 &&
                    cityInfoResult.getData() != null && !isFinishing() ) {
                mRmCityInfo = cityInfoResult.getData();
                mProviderInfo = providerInfoResult.getData();

                initAddressView();
            }
        }
    }

}
