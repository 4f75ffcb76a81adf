/*
 * Lets the user edit one set-top-box channel button of a remote module: its name, its channel
 * number and optionally its icon. The button, the module and the module relation come from intent
 * extras, and the TV module used for learned-code checks is then resolved from them. Saving first
 * validates the name and number against the module's other buttons. It then checks that every key
 * of the number has a learned IR code on the TV module. Only then does a background task rebuild
 * the module's full button list, encrypt it and post it to the family module edit endpoint. On
 * success the new family version and the edited button are stored locally and the screen closes.
 * mRmButtonInfo is shared state: the background task changes it, and onPostExecute persists it.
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
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.data.BLModuleType;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.ModuleRelationInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmBrandInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.db.data.ModuleRelationInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleParam;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.StbChannelModifyInfo;
import cn.com.broadlink.econtrol.plus.http.data.StbChannelModifyParam;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RMStbChannelEditActivity extends TitleActivity {

    /**
     * Request code for the image library screen; the channel list screen uses the literal request
     * code 5, and onActivityResult tells the two apart.
     */
    private static final int EDIT_ICON     = 4;

    /**
     * Button being edited, from the "INTENT_BTN" extra; when it is null, contentStr creates a new
     * one during save, and that object is what createOrUpdateBtn persists.
     */
    private BLRmButtonInfo   mRmButtonInfo;

    /**
     * Owning module from "INTENT_MODULE"; it is dereferenced without null checks in
     * queryTVModuleInfo, checkName, checkNum and the save task, so it must be supplied.
     */
    private BLModuleInfo     mModuleInfo;

    /**
     * Module whose learned IR codes are checked for the channel number keys; it stays null if it
     * cannot be resolved, and then every number passes checkChannelCode.
     */
    private BLModuleInfo     mTVModuleInfo;

    /**
     * Supplies the province, city and provider for the channel upload, and is sent as the module's
     * extend JSON on save.
     */
    private ModuleRelationInfo mRelationInfo;

    /**
     * Family shared through HomePageActivity; its version is sent with the edit and replaced by
     * the version the server returns.
     */
    private BLFamilyInfo     mFamilyInfo;
    /**
     * Set only by a pick from the channel list; when present, its icon and channel id are copied
     * onto the button during save.
     */
    private BLRmBrandInfo    mBlRmBrandInfo;

    // title
    private TextView         mTvNameView;

    private LinearLayout     mChannelView;

    private TextView         mTVNameHintView;
    // channel
    private TextView         mTvNumHintView;

    private InputTextView         mTvNumView;

    // icon
    private RelativeLayout   mIconLayout;

    private ImageView        mIconImage;

    /**
     * Read by contentStr on the background save thread while onActivityResult writes it on the UI
     * thread.
     */
    private volatile String  mIconPath;

    private LinearLayout     mIconContent;

    private BLImageLoaderUtils mBlImageLoaderUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_stb_channel_edit_layout);
        setTitle(R.string.str_devices_tv_programmes);
        setBackWhiteVisible();
        mFamilyInfo = HomePageActivity.mBlFamilyInfo;
        mRmButtonInfo = (BLRmButtonInfo) getIntent().getSerializableExtra("INTENT_BTN");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODULE");
        mRelationInfo = (ModuleRelationInfo)getIntent().getSerializableExtra("INTENT_OBJECT");
        // Must run after the three intent extras are read, because it may fill mRelationInfo and
        // it needs mModuleInfo.
        queryTVModuleInfo();
        mIconPath = null;
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);
        // Views must be bound before setListener and init touch them.
        findView();
        setListener();
        init();
        initView();
    }

    private void findView() {
        mTvNameView = (TextView) findViewById(R.id.tv_name_view);

        mTVNameHintView = (TextView) findViewById(R.id.tv_name_hint_view);

        mTvNumHintView = (TextView) findViewById(R.id.tv_num_hint_view);

        mTvNumView = (InputTextView) findViewById(R.id.tv_num_view);

        mChannelView = (LinearLayout) findViewById(R.id.btn_channel_layout);
        // icon stuff
        mIconContent = (LinearLayout) findViewById(R.id.module_icon);
        mIconLayout = (RelativeLayout) findViewById(R.id.module_icon_content);
        mIconImage = (ImageView) findViewById(R.id.module_icon_content_img);

        if(mIconPath == null){
            mIconContent.setVisibility(View.GONE);
        }else{
            mIconContent.setVisibility(View.VISIBLE);
        }

    }

    private void setListener() {
        mChannelView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                // Result comes back with request code 5 and carries the chosen BLRmBrandInfo.
                intent.setClass(RMStbChannelEditActivity.this, RMStbChannelListActivity.class); //channel list select
                intent.putExtra("INTENT_MODULE",mModuleInfo);
                intent.putExtra("INTENT_OBJECT",mRelationInfo);
                RMStbChannelEditActivity.this.startActivityForResult(intent, 5);

            }
        });

        setRightButtonOnClickListener(R.string.str_common_save,getResources().getColor(R.color.green), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                String title = mTvNameView.getText().toString();
                String num = mTvNumView.getTextString();
                // Short-circuit order: name, then number, then learned keys; the last check may
                // open a dialog instead of saving.
                if (checkInputMsg(title, num)&&checkChannelCode(num)) {
                    // The name and number reach doInBackground as params[0] and params[1].
                    new EditStbChannelTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR,title,num);
                }
            }
        });

        mIconLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UpdateTypeBean bean = new UpdateTypeBean();
                bean.setUpdateCmd(2);
                // With no module, the bean is sent without an id.
                if(mModuleInfo != null){
                    bean.setId(mModuleInfo.getModuleId());
                }
                bean.setIdType(String.valueOf(2));
                Intent intent = new Intent(RMStbChannelEditActivity.this, ImageLibMainActivity.class);
                intent.putExtra("imagelib_update_cmd", bean);
                startActivityForResult(intent, EDIT_ICON);

            }
        });
        mTvNumView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The hint is cleared on every edit, and checkNum shows it again if the number is
                // empty or already used.
                mTvNumHintView.setVisibility(View.GONE);
                checkNum(mTvNumView.getTextString());
            }
        });
    }

    /**
     * Called from doInBackground, so the request is made on the background thread. It sends one
     * modify entry with the relation's location, the button's channel id and the number as a
     * float, for example "12.5" gives 12.5f. A number that does not parse skips the upload
     * silently. Error toasts are off and the response is ignored.
     */
    private void uploadChannleInfo(String channelNum) {
        if(mRelationInfo == null){
            return;
        }
        StbChannelModifyInfo stbChannelInfo = new StbChannelModifyInfo();
        stbChannelInfo.setCityid(mRelationInfo.getCityid());
        stbChannelInfo.setProviderid(mRelationInfo.getProviderid());
        stbChannelInfo.setProvinceid(mRelationInfo.getProvinceid());
        stbChannelInfo.setChannelid(mRmButtonInfo.getChannelId());
        try {
            stbChannelInfo.setSerialnum(Float.parseFloat(channelNum));
        } catch (NumberFormatException e) {
            return;
        }

        StbChannelModifyParam modifParam = new StbChannelModifyParam();
        modifParam.setUserid(AppContents.getUserInfo().getUserId());
        modifParam.getData().add(stbChannelInfo);

        BLHttpPostAccessor accessor = new BLHttpPostAccessor(this);
        accessor.setToastError(false);

        UserHeadParam headParam = new UserHeadParam();
        headParam.setLoginsession(AppContents.getUserInfo().getSession());
        headParam.setUserid(AppContents.getUserInfo().getUserId());
        accessor.execute(BLApiUrls.UPDATE_CHANNEL(), headParam, JSON.toJSONString(modifParam), null);
    }

    /**
     * A database failure is only logged; onPostExecute still leaves the screen after calling this.
     */
    private void createOrUpdateBtn(){
        try {
            new BLRmButtonInfoDao(this.getHelper()).createOrUpdate(mRmButtonInfo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the button from the inputs: brand icon and channel id if a channel was picked, type 3,
     * name, and the number as extend. A custom icon path overrides the brand icon. It then loads
     * the module's other buttons and appends this one, so editing B in a module with buttons A and
     * B yields the JSON list [A, B edited]. It returns null on SQLException.
     */
    private String contentStr(String name,String code) {
        try {
            if(mRmButtonInfo == null){
                mRmButtonInfo = new BLRmButtonInfo();
            }
            if(mBlRmBrandInfo != null){
                mRmButtonInfo.setBackgroud(mBlRmBrandInfo.getIcon());
                mRmButtonInfo.setChannelId(mBlRmBrandInfo.getChannelid());
            }
            mRmButtonInfo.setType(3);
            mRmButtonInfo.setName(name);
            mRmButtonInfo.setExtend(code);
            if(mIconPath != null){
	    		mRmButtonInfo.setBackgroud(mIconPath);
	    	}
            mRmButtonInfo.setModuleId(mModuleInfo.getModuleId());
            List<BLRmButtonInfo> btnList =  new BLRmButtonInfoDao(this.getHelper()).queryBtnlistExBtn(mModuleInfo.getModuleId(),mRmButtonInfo.getButtonId());
            btnList.add(mRmButtonInfo);
            return JSON.toJSONString(btnList);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void init(){
        // At most five characters, digits with an optional decimal point, for example "123.4".
        mTvNumView.getEditText().setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        mTvNumView.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER
                | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    }

    private void initView(){
        if(mRmButtonInfo != null){
            mTvNameView.setText(mRmButtonInfo.getName());
            mTvNumView.setText(mRmButtonInfo.getExtend());
        }
        if(mIconPath != null){
            mBlImageLoaderUtils.displayImage(mIconPath, mIconImage, null);
        }
    }
    /**
     * Returns true when every key of the code has a learned IR code. Otherwise it shows a dialog
     * that lists the missing keys, each quoted, and returns false so the save stops. For code
     * "1.5" with "1" and "." unlearned, the list holds "1" and the middle dot, and functions
     * becomes ["1", "dot"].
     */
    private boolean checkChannelCode(String code){
        List<String> functionLists = queryChannelCodeList(code);
        if (functionLists != null) {

            // goto unstudy
            StringBuffer strBuffer = new StringBuffer();
            for (int i = 0; i < functionLists.size(); i++) {
                strBuffer.append("\"" + functionLists.get(i) + "\"");
                if ((functionLists.size() - 1) != i) {
                    strBuffer.append("\u3001");
                }
            }
            final String[] functions = new String[functionLists.size()];
            for (int i = 0; i < functionLists.size(); i++) {
                // Maps the displayed middle dot back to the "dot" function name used when
                // learning.
                functions[i] = functionLists.get(i).equals("\u00b7") ? "dot" : functionLists.get(i);
            }
            BLAlert.showDilog(RMStbChannelEditActivity.this,
                              null,
                              getString(R.string.str_rm_btn_unstudy_format, strBuffer.toString()),
                              getString(R.string.str_goto_unstudy),
                              getString(R.string.str_common_cancel),
                              new BLDialogOnClickListener() {
                                  @Override
                                  public void onPositiveClick() {
                                      super.onPositiveClick();
                                      toStudy(functions);
                                  }
                              });
            return false;
        }

        return true;
    }
    /**
     * Opens the learning guide for the TV module with the key function names to learn.
     */
    private void toStudy(String[] value){
        Intent intent = new Intent();
        intent.putExtra("INTENT_MODEL", mTVModuleInfo);
        intent.putExtra("INTENT_ARRAY", value);
        intent.setClass(RMStbChannelEditActivity.this, RMBtnStduyGuideActivity.class);
        startActivity(intent);
    }

    private boolean checkInputMsg(String btnName, String number) {
        // Both hints are hidden first, so after the checks only the hint of the failing check is
        // shown.
        mTVNameHintView.setVisibility(View.GONE);
        mTvNumHintView.setVisibility(View.GONE);
        // The number is validated only when the name passes.
        return checkName(btnName)&&checkNum(number);
    }

    /**
     * An empty name fails at once; a name already used in the module fails after the database
     * lookup. A lookup failure is logged and the name passes.
     */
    public boolean checkName(String name){
        if(TextUtils.isEmpty(name)){
        	mTVNameHintView.setVisibility(View.VISIBLE);
        	mTVNameHintView.setText(R.string.str_devices_enter_tv_station_name);
        	return false;
        }
        try {
            if(new BLRmButtonInfoDao(this.getHelper()).queryBtnExistByName(mModuleInfo.getModuleId(), name,mRmButtonInfo)){
            	mTVNameHintView.setVisibility(View.VISIBLE);
            	mTVNameHintView.setText(R.string.str_tv_channel_exist);
            	return false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Also called from the text watcher on every edit. A lookup failure is logged and the number
     * passes.
     */
    public boolean checkNum(String number){
        if(TextUtils.isEmpty(number)){
            mTvNumHintView.setVisibility(View.VISIBLE);
            mTvNumHintView.setText(R.string.str_devices_enter_tv_station);
            return false;
        }
        try {
            if(new BLRmButtonInfoDao(this.getHelper()).queryBtnChannelExist(mModuleInfo.getModuleId(), number,mRmButtonInfo)){
            	mTvNumHintView.setVisibility(View.VISIBLE);
            	mTvNumHintView.setText(R.string.str_tv_channel_num_exist);
            	return false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 5 && resultCode == RESULT_OK){
            // Picking a channel always replaces the name.
            mBlRmBrandInfo = (BLRmBrandInfo)data.getSerializableExtra("INTENT_OBJECT");
            mTvNameView.setText(mBlRmBrandInfo.getName());
            // The number is filled only for a positive serial number, so a channel with 0 keeps
            // whatever number is typed.
            if(mBlRmBrandInfo.getSerialnum() > 0){
                mTvNumView.setText(String.valueOf(mBlRmBrandInfo.getSerialnum()));
            }
            // Re-validates at once so the hints reflect the picked channel.
            checkInputMsg(mBlRmBrandInfo.getName(), mTvNumView.getTextString().toString());
        }
        if(requestCode == EDIT_ICON && resultCode == RESULT_OK){
            // If the image library returns no "INTENT_PHONE" path, the previous icon path is kept.
            mIconPath = data.getStringExtra("INTENT_PHONE")==null?mIconPath:data.getStringExtra("INTENT_PHONE");
            if(mIconPath != null){
                mBlImageLoaderUtils.displayImage(mIconPath, mIconImage, null);
            }
        }
    }

    /**
     * If no relation was passed, it is looked up by the module id. New TV-STB module types are
     * their own TV module. For other types the TV module is fetched by the relation id, and it
     * stays null when there is no relation. SQL errors are only logged.
     */
    private void queryTVModuleInfo(){
    	try {
    		if(mRelationInfo == null){
    		    mRelationInfo = new ModuleRelationInfoDao(getHelper()).queryForId(mModuleInfo.getModuleId());
    		}
            if(BLModuleType.isNewTvStb(mModuleInfo.getType())){
                mTVModuleInfo = mModuleInfo;
            }else{
            	if(mRelationInfo != null){
            		mTVModuleInfo = new BLModuleInfoDao(getHelper()).queryForId(mRelationInfo.getRelationId());
            	}
            }
		} catch (SQLException e) {
			e.printStackTrace();
		}
    }

    private List<String> queryChannelCodeList(String code){
        List<String> functionLists = null;
        // Returns null when the code is empty, there is no TV module, or every key is learned, and
        // checkChannelCode treats null as a pass. On SQLException the list may be partial or null.
        if (!TextUtils.isEmpty(code) && mTVModuleInfo != null) {
            try {
                String inputCode = null;
                String function = null;
                // Each character is checked separately, for example "12" checks "1" and then "2".
                for (int i = 0; i < code.length(); i++) {
                    inputCode = String.valueOf(code.charAt(i));
                    function = inputCode;
                    // the "." key is stored as function "dot" and shown as a middle dot
                    if (function.equals(".")) {
                        function = "dot";
                        inputCode = "\u00b7";
                    }
                    // check whether this key has a learned code
                    List<BLRmButtonCodeInfo> codeInfos = new BLRmButtonInfoDao(getHelper()).queryBtnIrCodeListByFuncation(mTVModuleInfo.getModuleId(), function);
                    // A key counts as unlearned when there are no code rows or the first row's
                    // code is empty.
                    if (codeInfos == null
                        || codeInfos.isEmpty()
                        || TextUtils.isEmpty(codeInfos.get(0).getCode())) {
                        if (functionLists == null) {
                            functionLists = new ArrayList<String>();
                        }
                        // A repeated key is reported once, so "11" lists "1" a single time.
                        if (!functionLists.contains(inputCode)) {
                            functionLists.add(inputCode);
                        }

                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return functionLists;
    }

    /**
     * Runs the save: the progress dialog opens on the UI thread, the network work runs in the
     * background, and the local updates run on the UI thread afterwards.
     */
    private class EditStbChannelTask extends AsyncTask<String,Void,FamilyEditResult>{

        private BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RMStbChannelEditActivity.this, R.string.str_common_saving);
            progressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(String... params) {
            String name = params[0];
            String channelCode = params[1];

            FamilyEditResult result = null;

            // The timestamp response supplies the AES key and the timestamp used for signing. If
            // it is missing or has an error, the result is null and nothing is sent.
            RequestTimestampResult timestampResult = BLFamilyTimestampPresenter.getTimestamp(RMStbChannelEditActivity.this);

            if(timestampResult != null && timestampResult.getError() == 0){
                CreateModuleParam createModuleParam = new CreateModuleParam();
                createModuleParam.setUserid(AppContents.getUserInfo().getUserId());
                // The current family version is sent; onPostExecute stores the version the server
                // returns.
                createModuleParam.setVersion(mFamilyInfo.getVersion());
                ModuleInfo module = new ModuleInfo();
                module.setModuleid(mModuleInfo.getModuleId());
                module.setFamilyid(mFamilyInfo.getFamilyId());
                module.setModuletype(mModuleInfo.getType());
                module.setName(mModuleInfo.getName());
                module.setIcon(mModuleInfo.getIconPath());
                module.setFollowdev(mModuleInfo.getFollowDev());
                module.setRoomid(mModuleInfo.getRoomId());
                module.setExtend(mRelationInfo==null?null:JSON.toJSONString(mRelationInfo));
                ModuleInfo.ModuleContent content = new ModuleInfo.ModuleContent();
                content.setDid(mModuleInfo.getDid());
                // The module content is the whole button list of the module, not just this button.
                // If the database query failed, nothing is sent.
                String btnListStr = contentStr(name, channelCode);
                if (btnListStr == null) {
                    return null;
                }
                content.setContent(btnListStr);
                module.getModuledev().add(content);
                createModuleParam.setModuleinfo(module);

                String json = JSON.toJSONString(createModuleParam);
                // The JSON body is encrypted with the key from the timestamp response. The header
                // signature is the MD5 of the JSON, a fixed sign key, the timestamp and the user
                // id, concatenated in that order.
                byte[] data = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), json);

                UserHeadParam head = new UserHeadParam(timestampResult.getTimestamp(),// time
                        BLEncryptUtils.MD5String(json + "REQUEST_SIGN_KEY_PLACEHOLDER"// request sign key
                                + timestampResult.getTimestamp()
                                + AppContents.getUserInfo().getUserId()
                        ));
                head.setLoginsession(AppContents.getUserInfo().getSession());
                head.setUserid(AppContents.getUserInfo().getUserId());
                head.setFamilyid(mFamilyInfo.getFamilyId());

                // Posts the encrypted body to the family module edit endpoint.
                result = new FamilyHttpPostAccesser(RMStbChannelEditActivity.this).execute(
                        BLApiUrls.Family.EDIT_MODULE(),
                        mFamilyInfo.getFamilyId(),
                        head,
                        data,
                        FamilyEditResult.class);

                // The channel number is reported only for buttons with a positive channel id, and
                // only after the module edit succeeded.
                if(mRmButtonInfo.getChannelId() >0){
                    if(result != null&&result.getError() == 0){
                        uploadChannleInfo(channelCode);
                    }
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);

            // The dialog closes in every case; on failure the screen stays open, and this code
            // shows no message.
            progressDialog.dismiss();

            if(result != null&&result.getError() == 0){
                // The local family version, the family record and the button are updated only
                // after the server accepts the edit, then the screen closes.
                mFamilyInfo.setVersion(result.getVersion());
                mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), mFamilyInfo);
                createOrUpdateBtn();
                back();
            }
        }
    }

}
