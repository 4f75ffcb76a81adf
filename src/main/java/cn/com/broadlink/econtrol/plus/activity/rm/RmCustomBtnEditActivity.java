/*
 * Lets the user name a custom remote button, choose its icon and save it into a family module on
 * the server and in the local button table. On start it reads the button, module and IR code from
 * the intent. A pull-to-refresh grid loads icon URLs in pages of STEP, and load-more appends the
 * following page. The icon path comes from the edited button, a tap in the grid, or the image
 * library screen returned through onActivityResult. Saving runs SaveBtnCodeTask, which gets a
 * timestamp and key, builds the module JSON with the button list from contentStr, then encrypts
 * and posts it; on success it updates the family version, writes the button locally and closes
 * with RESULT_OK.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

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
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.common.app.FamilyHttpPostAccesser;
import cn.com.broadlink.econtrol.plus.db.dao.BLRmButtonInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonCodeInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpGetAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.CreateModuleParam;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.http.data.GetFamilyIconListParam;
import cn.com.broadlink.econtrol.plus.http.data.GetFamilyIconListResult;
import cn.com.broadlink.econtrol.plus.http.data.ModuleInfo;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.pull.PtrClassicFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrDefaultHandler;
import cn.com.broadlink.econtrol.plus.pull.PtrFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrHandler;
import cn.com.broadlink.econtrol.plus.pull.loadmore.LoadMoreContainer;
import cn.com.broadlink.econtrol.plus.pull.loadmore.LoadMoreGridViewContainer;
import cn.com.broadlink.econtrol.plus.pull.loadmore.LoadMoreGridViewWithHeaderAndFooter;
import cn.com.broadlink.econtrol.plus.pull.loadmore.LoadMoreHandler;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.InputTextView;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import com.alibaba.fastjson.JSON;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RmCustomBtnEditActivity extends TitleActivity {

    /**
     * Its text becomes the button name when saving; an empty name blocks the save.
     */
    private InputTextView mBtnNameView;

    private LoadMoreGridViewWithHeaderAndFooter mIconGridView;

    private PtrClassicFrameLayout mBLPullToRefreshView;

    private LoadMoreGridViewContainer mLoadMoreListView;

    /**
     * Start index of the last page that loaded without error. Load-more asks for mCurrentIndex +
     * STEP: after page 0 it asks for 20, and only if that succeeds does it become 20, so the next
     * request is 40. A failed page leaves it unchanged, so the same index is asked for again.
     */
    private int mCurrentIndex;

    /**
     * Page size sent with every icon list request, and the amount load-more adds to mCurrentIndex.
     */
    private final int STEP = 20;

    /**
     * Icon URLs backing PicAdapter. The grid click listener reads it, and GetIconListTask clears
     * it for index 0 and appends to it otherwise.
     */
    private List<String>  mPicList = new ArrayList<String>();

    private PicAdapter mPicAdapter;

    /**
     * IR code from the intent; it is only used when contentStr creates a new button.
     */
    private String mIrCodeStr;

    private BLModuleInfo mModuleInfo;

    /**
     * Null when adding a new button; contentStr then creates it, and createOrUpdateBtn later
     * stores that same object.
     */
    private BLRmButtonInfo mRmButtonInfo;

    /**
     * Icon used when saving. It starts from the edited button's background and is replaced by the
     * image library result or by the icon selected in the grid.
     */
    private volatile String mIconPath;

    /**
     * Icon drawn with the highlighted border in the grid, matched by equals in PicAdapter.getView.
     */
    private String mSelectIconPath;

    private LinearLayout mIconContent;

    private BLImageLoaderUtils mBlImageLoaderUtils;

    private RelativeLayout mIconLayout;

    private ImageView mIconImage;

    /**
     * Request code for the image library screen, matched in onActivityResult.
     */
    private static final int EDIT_ICON = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_custom_btn_edit_layout);
        setBackWhiteVisible();
        // initView and the save path use mModuleInfo without a null check, so the caller has to
        // supply INTENT_MODULE.
        mRmButtonInfo = (BLRmButtonInfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODULE");
        mIrCodeStr = getIntent().getStringExtra("INTENT_CODE");
        // Set before findView because findView decides the icon card's visibility from it.
        if (mRmButtonInfo != null) {
            mIconPath = mRmButtonInfo.getBackgroud();
        } else {
            mIconPath = null;
        }
        mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(this);

        // Views are looked up first because setListener and initView use them. Listeners are
        // attached before initView, which requests the first refresh.
        findView();
        setListener();
        initView();
    }

    private void findView() {
        mBtnNameView = (InputTextView) findViewById(R.id.btn_name_view);
        mBLPullToRefreshView = (PtrClassicFrameLayout) findViewById(R.id.load_more_list_view_ptr_frame);
        mLoadMoreListView = (LoadMoreGridViewContainer) findViewById(R.id.load_more_list_view_container);
        mIconGridView = (LoadMoreGridViewWithHeaderAndFooter) findViewById(R.id.icon_list_view);
        mIconContent = (LinearLayout) findViewById(R.id.module_icon);
        mIconLayout = (RelativeLayout) findViewById(R.id.module_icon_content);
        mIconImage = (ImageView) findViewById(R.id.module_icon_content_img);

        // Shown here only when there is a starting icon; otherwise the layout's own visibility
        // stays.
        if (mIconPath != null) {
            mIconContent.setVisibility(View.VISIBLE);
        }
    }

    private void setListener() {
        mBLPullToRefreshView.setPtrHandler(new PtrHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A refresh always asks for index 0, which replaces the whole list when it
                // arrives.
                new GetIconListTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, 0);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // The grid is passed as the content view, so the pull check is made against the
                // grid.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mIconGridView, header);
            }
        });

        mLoadMoreListView.useDefaultFooter();

        mLoadMoreListView.setLoadMoreHandler(new LoadMoreHandler() {

            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                GetIconListTask task = new GetIconListTask();
                // Asks for the next page after the last one that loaded.
                task.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, mCurrentIndex + STEP);
            }
        });

        mIconGridView.setOnItemClickListener(new OnSingleItemClickListener() {

            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or beyond the list size are ignored, so only real icon cells change
                // the selection.
                if (position < mPicList.size()) {
                    mSelectIconPath = mPicList.get(position);
                    // A tap sets both the highlighted icon and the icon to save.
                    // notifyDataSetChanged redraws the borders so the highlight moves.
                    mIconPath = mSelectIconPath;
                    mBlImageLoaderUtils.displayImage(mIconPath, mIconImage, null);
                    mPicAdapter.notifyDataSetChanged();
                }
            }
        });

        setRightButtonOnClickListener(R.string.str_common_save, getResources().getColor(R.color.green),
                new OnSingleClickListener() {

            @Override
            public void doOnClick(View view) {
                String btnName = mBtnNameView.getTextString();
                // Saving needs a non-empty name and an icon path. The path comes from the edited
                // button, from the image library or from the grid.
                if (TextUtils.isEmpty(btnName)) {
                    BLCommonUtils.toastShow(RmCustomBtnEditActivity.this,
                            R.string.str_devices_button_enter_name);
                } else if (TextUtils.isEmpty(mIconPath)) {
                    BLCommonUtils.toastShow(RmCustomBtnEditActivity.this,
                            R.string.str_devices_choose_button_icon);
                } else {
                    new SaveBtnCodeTask().execute(btnName);
                }
            }
        });

        mIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the image library with update command 2 and id type "2". The module id is
                // set only when a module is present.
                UpdateTypeBean updateTypeBean = new UpdateTypeBean();
                updateTypeBean.setUpdateCmd(2);
                if (mModuleInfo != null) {
                    updateTypeBean.setId(mModuleInfo.getModuleId());
                }
                updateTypeBean.setIdType(String.valueOf(2));
                Intent i = new Intent(RmCustomBtnEditActivity.this, ImageLibMainActivity.class);
                i.putExtra("imagelib_update_cmd", updateTypeBean);
                // The chosen image returns through onActivityResult with EDIT_ICON.
                startActivityForResult(i, EDIT_ICON);

            }
        });

    }

    /**
     * Fetches one page of icon URLs. The start index comes in as the only parameter and is kept in
     * a field so that onPostExecute can tell a refresh from a load-more.
     */
    private class GetIconListTask extends AsyncTask<Integer, Void, GetFamilyIconListResult> {
        private int index;

        @Override
        protected GetFamilyIconListResult doInBackground(Integer... params) {
            index = params[0];
            GetFamilyIconListParam param = new GetFamilyIconListParam();
            param.setIndex(index);
            param.setStep(STEP);

            BLHttpGetAccessor getAccessor = new BLHttpGetAccessor(RmCustomBtnEditActivity.this);
            GetFamilyIconListResult result;

            result = getAccessor.execute(BLApiUrls.Family.GET_RM_BTN_ICON_LIST(), param,
                    GetFamilyIconListResult.class);

            return result;
        }

        @Override
        protected void onPostExecute(GetFamilyIconListResult result) {
            super.onPostExecute(result);
            // Results are dropped once the activity is finishing, so no views are touched after
            // that.
            if (isFinishing()) {
                return;
            }
            // The refresh spinner stops for every outcome, including a null result or an error.
            mBLPullToRefreshView.refreshComplete();
            if (result != null) {
                if (result.getError() == 0) {
                    // The index advances only on success; on error the list, the index and the
                    // load-more footer stay unchanged.
                    mCurrentIndex = index;

                    if (index == 0) {
                        mPicList.clear();
                    }
                    mPicList.addAll(result.getPicarray());
                    mPicAdapter.notifyDataSetChanged();
                    // The server total is compared with the list size. With allpicnum 45, pages of
                    // 20 and 20 give 40, so more is available; the last 5 make 45 and load-more is
                    // told there is nothing more.
                    if (result.getAllpicnum() == mPicList.size()) {
                    	mLoadMoreListView.loadMoreFinish(false, false);
                    } else {
                    	mLoadMoreListView.loadMoreFinish(false, true);
                    }

                }
            }
        }
    }

    /**
     * Shows a progress dialog, posts the edited module and, on success, stores the button locally
     * and closes. The dialog is dismissed for every result.
     */
    private class SaveBtnCodeTask extends AsyncTask<String, Void, FamilyEditResult> {
        BLProgressDialog progressDialog ;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(RmCustomBtnEditActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected FamilyEditResult doInBackground(String... params) {

            String btnName = params[0];

            RequestTimestampResult timestampResult;

            // Fetches a timestamp and key first. A null result or a non-zero error returns null
            // without sending anything.
            timestampResult = BLFamilyTimestampPresenter.getTimestamp(RmCustomBtnEditActivity.this);

            if (timestampResult != null && timestampResult.getError() == 0) {
                FamilyHttpPostAccesser familyPostAccesser;
                FamilyEditResult result;

                CreateModuleParam param = new CreateModuleParam();
                param.setUserid(AppContents.getUserInfo().getUserId());
                // Sends the family version currently held in memory; onPostExecute replaces it
                // with the version the server returns.
                param.setVersion(HomePageActivity.mBlFamilyInfo.getVersion());

                // Every module field is copied unchanged from mModuleInfo. Only the device content
                // below carries the new button list.
                ModuleInfo moduleinfo = new ModuleInfo();
                moduleinfo.setModuleid(mModuleInfo.getModuleId());// 模块ID
                moduleinfo.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());
                moduleinfo.setModuletype(mModuleInfo.getType());// 模块类型
                moduleinfo.setName(mModuleInfo.getName());// 模块名称
                moduleinfo.setFollowdev(mModuleInfo.getFollowDev());// 所属设备
                moduleinfo.setIcon(mModuleInfo.getIconPath());// 模块ICON
                moduleinfo.setRoomid(mModuleInfo.getRoomId());// 模块所属roomID
                moduleinfo.setExtend(mModuleInfo.getExtend());// 扩展字段

                ModuleInfo.ModuleContent content = new ModuleInfo.ModuleContent();
                content.setDid(mModuleInfo.getDid());
                // contentStr may create mRmButtonInfo for a new button. createOrUpdateBtn later
                // persists that same object. If the database query failed, nothing is sent.
                String btnListStr = contentStr(btnName);
                if (btnListStr == null) {
                    return null;
                }
                content.setContent(btnListStr);// 自定义按钮模块下面的指令数组
                moduleinfo.getModuledev().add(content);
                param.setModuleinfo(moduleinfo);

                String jsonStr = JSON.toJSONString(param);

                // The body is the JSON encrypted with the key from the timestamp call. The header
                // signs that same JSON string with MD5 over the JSON, a fixed key string, the
                // timestamp and the user id, so the signed text and the encrypted text must match
                // exactly.
                byte[] body = BLEncryptUtils.aesNoPadding(timestampResult.getKey(), jsonStr);
                UserHeadParam userHeadParam = new UserHeadParam(timestampResult.getTimestamp(),
                        BLEncryptUtils.MD5String(jsonStr + "<INTERFACE_MD5_KEY>" + timestampResult.getTimestamp()
                                + AppContents.getUserInfo().getUserId()));

                userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
                userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
                userHeadParam.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());

                familyPostAccesser = new FamilyHttpPostAccesser(RmCustomBtnEditActivity.this);
                // Posts to the edit-module endpoint for the current family.
                result = familyPostAccesser.execute(BLApiUrls.Family.EDIT_MODULE(),
                        HomePageActivity.mBlFamilyInfo.getFamilyId(), userHeadParam,
                        body, FamilyEditResult.class);

                return result;
            }
            return null;
        }

        @Override
        protected void onPostExecute(FamilyEditResult result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            if (result != null) {
                if (result.getError() == 0) {
                    // On success the new family version is stored and the family info is saved
                    // before the local button is written. On null or error the activity stays open
                    // and shows no message.
                    HomePageActivity.mBlFamilyInfo.setVersion(result.getVersion());

                    mApplication.mBLFamilyManager.updateFamilyInfo(getHelper(), HomePageActivity.mBlFamilyInfo);

                    // Runs only after the server accepted the edit, so the local button table
                    // changes only on a server success.
                    createOrUpdateBtn();

                    setResult(RESULT_OK);
                    back();
                }
            }
        }

    }

    /**
     * Builds the JSON array of the module's buttons that includes this button, or returns null
     * when the database query throws. For a new button it also creates mRmButtonInfo with the IR
     * code as its single code entry.
     */
    private String contentStr(String btnName) {
        BLRmButtonInfoDao rmButtonInfoDao = null;
        try {
            rmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
            if (mRmButtonInfo == null) {
                mRmButtonInfo = new BLRmButtonInfo();
                List<BLRmButtonInfo> list = rmButtonInfoDao.queryBtnlist(mModuleInfo.getModuleId());
                if (list != null && !list.isEmpty()) {
                    // A new button takes the last listed button's orderIndex plus one, so a last
                    // value of 3 gives 4. With no buttons, the default order index is kept.
                    mRmButtonInfo.setOrderIndex(list.get(list.size() - 1).getOrderIndex() + 1);
                }

                BLRmButtonCodeInfo codeInfo = new BLRmButtonCodeInfo();
                codeInfo.setCode(mIrCodeStr);
                mRmButtonInfo.getCodeList().add(codeInfo);
            }
            // Type, name and module id are set for both new and edited buttons.
            mRmButtonInfo.setType(1);
            mRmButtonInfo.setName(btnName);
            mRmButtonInfo.setModuleId(mModuleInfo.getModuleId());

            // The background is replaced only when an icon path exists; the save button already
            // requires one.
            if (mIconPath != null) {
                mRmButtonInfo.setBackgroud(mIconPath);
            }

            // The DAO is given the module id and this button's id. The current button is then
            // appended to the returned list, so it is last in the serialized array.
            List<BLRmButtonInfo> btnList = rmButtonInfoDao.queryBtnlistExBtn(
                    mModuleInfo.getModuleId(), mRmButtonInfo.getButtonId());
            btnList.add(mRmButtonInfo);

            return JSON.toJSONString(btnList);
        } catch (SQLException e) {
            // The exception is only printed. The null return makes SaveBtnCodeTask stop without
            // posting.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes mRmButtonInfo under the module id. An SQL error is only printed, and the activity
     * still closes as saved because the server already accepted the edit.
     */
    private void createOrUpdateBtn() {
        try {
            BLRmButtonInfoDao rmButtonInfoDao = new BLRmButtonInfoDao(getHelper());
            rmButtonInfoDao.createOrUpdateBtn(mRmButtonInfo, mModuleInfo.getModuleId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void initView() {
        setTitle(mModuleInfo.getName());

        if (mRmButtonInfo != null) {
            // When editing, the grid highlights the existing background and the name field is
            // prefilled.
            mSelectIconPath = mRmButtonInfo.getBackgroud();
            mBtnNameView.setText(mRmButtonInfo.getName());
        }
        // Columns equal BLSettings.P_WIDTH divided by 100dp in pixels, using integer division. At
        // 1080 with 100dp equal to 300 px, 1080 / 300 = 3.6, which gives 3 columns.
        mIconGridView.setNumColumns(BLSettings.P_WIDTH / BLCommonUtils.dip2px(this, 100));
        mPicAdapter = new PicAdapter(this, mPicList);
        mIconGridView.setAdapter(mPicAdapter);

        // Requests the first page through the pull view.
        mBLPullToRefreshView.setRefreshing();

        if (mIconPath != null) {
            mBlImageLoaderUtils.displayImage(mIconPath, mIconImage, null);
        }
    }

    private class PicAdapter extends ArrayAdapter<String> {
        private BLImageLoaderUtils imageLoaderUtils;

        public PicAdapter(Context context, List<String> list) {
            // Resource id 0 is passed because getView inflates its own item layout.
            super(context, 0, 0, list);
            imageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Reused rows keep their ImageView in the tag, so findViewById runs only when a row is
            // first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.rm_custom_icon_item_layout, null);
                holder.iconView = (ImageView) convertView.findViewById(R.id.icon_view);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            imageLoaderUtils.displayImage(getItem(position), holder.iconView, null);
            // Only the item equal to mSelectIconPath gets the gray-margin background; every other
            // item gets the black one.
            if (mSelectIconPath != null && (mSelectIconPath.equals(getItem(position)))) {
                holder.iconView.setBackgroundResource(R.drawable.rm_gray_margin_selector);
            } else {
                holder.iconView.setBackgroundResource(R.drawable.rm_black_margin_selector);
            }

            return convertView;
        }

        private class ViewHolder {
            ImageView iconView;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case EDIT_ICON:
                if (resultCode == RESULT_OK) {
                    // Keeps the current icon when the result has no INTENT_PHONE extra, and
                    // otherwise replaces it. mSelectIconPath is not changed, so the grid highlight
                    // stays on the earlier grid choice.
                    mIconPath = data.getStringExtra("INTENT_PHONE") == null ? mIconPath : data
                            .getStringExtra("INTENT_PHONE");
                    if (mIconPath != null) {
                        mBlImageLoaderUtils.displayImage(mIconPath, mIconImage, null);
                    }
                }
                break;

            default:
                break;
        }
    }

}
