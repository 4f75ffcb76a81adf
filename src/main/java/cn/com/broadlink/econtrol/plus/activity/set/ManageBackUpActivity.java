/*
 * Loads the signed-in user's backed-up IR brand records from the server in a background task and
 * shows them in an expandable list with one group per record type. Group labels come from a
 * category id in the bundled default config, or from the pid's module type if the config has none.
 * In edit mode, rows can be ticked one by one or all at once, and the ticked records are deleted
 * with an HTTP post. The check flag on each record, the selection list, the full record list and
 * the edit flag are shared by the activity, the adapter and both tasks.
 */
package cn.com.broadlink.econtrol.plus.activity.set;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.base.titlebar.TitleBarActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.data.BLDevSrvConstans;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.http.data.CustomDefaultConfigInfo;
import cn.com.broadlink.econtrol.plus.http.data.CustomDefaultConfigInfo.ProductsBean;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserBrandInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.UserBrandInfoResult.UserBrandInfo;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLIRServicePresenter;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageBackUpActivity extends TitleBarActivity {
    /**
     * Group labels, index-aligned with mChildArray: entry i labels the records in
     * mChildArray.get(i); both are rebuilt together by updateData.
     */
    private List<String>                                    mGroupArray       = new ArrayList<String>();
    private List<ArrayList<UserBrandInfo>>                  mChildArray       = new ArrayList<ArrayList<UserBrandInfo>>();
    private ExpandableListAdapter                           mBackupAdapter;
    private ExpandableListView                              mBackupListview;
    /**
     * Records ticked in edit mode, kept in step with each record's checked flag; the delete task
     * sends their irids and then removes them from mAllBackUpData.
     */
    private List<UserBrandInfo>                             mChooseList       = new ArrayList<UserBrandInfo>();
    /**
     * Read by the adapter to show or hide each row's select icon, and by updateTitle to choose
     * between the count title and the plain title.
     */
    private boolean                                         mIsEdit;
    private Button                                          mDeleteBtn;
    private Button                                          mRightBtn;
    private LinearLayout                                    mDeleteLayout;
    /**
     * Every record returned by the query, including those with an empty type that appear in no
     * group; select-all and clear-all walk this list rather than the grouped lists.
     */
    private List<UserBrandInfo>                             mAllBackUpData    = new ArrayList<UserBrandInfo>();
    private RelativeLayout                                  mNoDataLayout;
    private LinearLayout                                    mDataLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_backup_layout);
        findView();
        initView();
        setListener();
        new QueryBackupDataTask().execute();

    }

    private void findView() {
        mBackupListview = (ExpandableListView) findViewById(R.id.backup_listview);
        mDeleteBtn = (Button) findViewById(R.id.delete_btn);
        mDeleteLayout = (LinearLayout) findViewById(R.id.delete_layout);
        mNoDataLayout = (RelativeLayout) findViewById(R.id.no_data_layout);
        mDataLayout = (LinearLayout) findViewById(R.id.data_Layout);
    }

    /**
     * Raw text of the bundled default_config.json; getCategroyId parses it each time it needs a
     * group label.
     */
    private String mDefaultConfig;

    /**
     * 初始化数据
     */
    private void initData(List<UserBrandInfo> list) {
        // The config must be read before updateData, because updateData resolves group labels
        // through getCategroyId, which reads mDefaultConfig.
        mAllBackUpData = list;
        mDefaultConfig = BLFileUtils.readAssetsFile(this, "default_config.json");
        updateData(list);

        // The adapter holds the activity's own group and child lists, so later in-place rebuilds
        // by updateData show up after notifyDataSetChanged without a new adapter.
        mBackupAdapter = new ExpandableListAdapter(this, mGroupArray, mChildArray);
        mBackupListview.setAdapter(mBackupAdapter);

        // Every group starts expanded, and the group-click listener keeps it that way by consuming
        // clicks.
        for (int i = 0; i < mGroupArray.size(); i++) {
            mBackupListview.expandGroup(i);
        }
    }

    /**
     * Clears and refills both parallel lists in place, keeping the order in which each type first
     * appears. For example, types [A, B, A, ""] give groups A then B, with A holding two records;
     * the empty-type record is dropped.
     */
    private void updateData(List<UserBrandInfo> list) {
        mGroupArray.clear();
        mChildArray.clear();
        List<String> typeList = new ArrayList<String>();
        for (UserBrandInfo info : list) {
            if (!typeList.contains(info.getType())) {
                if (!TextUtils.isEmpty(info.getType())) {
                    typeList.add(info.getType());
                }
            }
        }
        for (String type : typeList) {
            ArrayList<UserBrandInfo> typeList2 = getUserBrandInfoByType(type, list);
            // A non-empty category id from the config takes precedence; otherwise the type is
            // treated as a pid and mapped through its module type.
            String categroyId = getCategroyId(type);
            if (!TextUtils.isEmpty(categroyId)) {
                mGroupArray.add(getModuLeNameByCategoryId(categroyId));
            } else {
                mGroupArray.add(getModuleNameByPid(type));
            }
            mChildArray.add(typeList2);
        }
    }

    // 根据type,分类数据
    private ArrayList<UserBrandInfo> getUserBrandInfoByType(String type, List<UserBrandInfo> list) {
        // Returns an empty list for an empty type, so a blank type never matches the records whose
        // type is also blank.
        ArrayList<UserBrandInfo> result = new ArrayList<UserBrandInfo>();
        if (!TextUtils.isEmpty(type)) {
            for (UserBrandInfo info : list) {
                if (type.equals(info.getType())) {
                    result.add(info);
                }
            }
        }
        return result;
    }

    /**
     * 根据categroyid 获取模块名称
     */
    private String getModuLeNameByCategoryId(String categroyId) {
        return BLDevSrvConstans.getMoudleNameByCategoryID(this, categroyId);
    }

    /**
     * 根据pid返回设备的模块名称,用于组名称
     */
    private String getModuleNameByPid(String pid) {
        // Only module types 24, 25, 12, 19 and 21 are mapped explicitly; any other value,
        // including an unknown pid, falls back to the TV label.
        int tmType = BLCommonUtils.rmPid2ModuleType(pid);

        if (tmType == 24) {// TV
            return getString(R.string.str_devices_tv);
        } else if (tmType == 25 || tmType == 12) {// 机顶盒
            return getString(R.string.str_devices_set_top_box);

        } else if (tmType == 19 || tmType == 21) {// 照明
            return getString(R.string.str_devices_lamp);

        }

        return getString(R.string.str_devices_tv);
    }

    /**
     * Returns the category id of the first product whose pid equals the given one, or null when
     * the config text is empty or no product matches.
     */
    private String getCategroyId(String pid) {
        if (!TextUtils.isEmpty(mDefaultConfig)) {
            CustomDefaultConfigInfo conInfo = JSON.parseObject(mDefaultConfig, CustomDefaultConfigInfo.class);
            for (ProductsBean product : conInfo.getProducts()) {
                if (product.getPid().equals(pid)) {
                    return product.getCategoryid();
                }
            }
        }
        return null;
    }

    private void initView() {
        setTitle(getString(R.string.str_me_manage_backup));
        setBackVisible();
        // Removes the default expand arrow; groups stay expanded, so it has no use here.
        mBackupListview.setGroupIndicator(null);
    }

    private void setListener() {
        // One button toggles edit mode; its text is switched between edit and cancel by intoEdit
        // and exitEdit.
        mRightBtn = addRightBtn(getString(R.string.str_common_edit), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                if (!mIsEdit) {
                    intoEdit();
                } else {
                    exitEdit();
                }
            }
        });

        mBackupListview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true marks the click as handled, so the list never collapses or
                // expands a group on tap.
                return true;
            }
        });

        mDeleteBtn.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                BLAlert.showDilog(ManageBackUpActivity.this, null, getString(R.string.str_delete_backup_tip),
                        getString(R.string.str_common_delete), getString(R.string.str_common_cancel),
                        new BLAlert.DialogOnClickListener() {

                            @Override
                            public void onPositiveClick() {
                                // Runs only after the user confirms in the dialog; cancelling
                                // leaves the selection and edit mode as they were.
                                DeleteBackupDataTask deleteTask = new DeleteBackupDataTask();
                                deleteTask.execute();
                            }

                            @Override
                            public void onNegativeClick() {

                            }
                        });

            }
        });
    }

    /**
     * Replaces the left title area with a select-all toggle, shows the delete bar and redraws rows
     * so their select icons appear.
     */
    private void intoEdit() {
        mIsEdit = true;
        removeLeftAllViews();
        addLeftBtn(getString(R.string.str_manage_backup_all_select), new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Button btn = (Button) v;
                // The toggle decides what to do by comparing its current text with the select-all
                // string, so its label is the only record of which state it is in.
                if (btn.getText().equals(getString(R.string.str_manage_backup_all_select))) {
                    btn.setText(getString(R.string.str_manage_backup_clear_select));
                    selectAllCheck();
                } else {
                    btn.setText(getString(R.string.str_manage_backup_all_select));
                    clearAllCheck();
                }
                updateTitle();
                mBackupAdapter.notifyDataSetChanged();
            }
        });
        mDeleteLayout.setVisibility(View.VISIBLE);
        mRightBtn.setText(R.string.str_common_cancel);
        mBackupAdapter.notifyDataSetChanged();
        updateTitle();
    }

    /**
     * Restores the back button and hides the delete bar and select icons. The selection is cleared
     * last, after the title has already switched back to the plain text.
     */
    private void exitEdit() {
        mIsEdit = false;
        removeLeftAllViews();
        setBackVisible();
        mDeleteLayout.setVisibility(View.GONE);
        mRightBtn.setText(R.string.str_common_edit);
        mBackupAdapter.notifyDataSetChanged();
        updateTitle();
        mChooseList.clear();
        clearAllCheck();
    }

    private void clearAllCheck() {
        // Goes through every record, not just the visible ones, and also empties mChooseList, so
        // the flags and the list stay consistent.
        for (UserBrandInfo info : mAllBackUpData) {
            if (info.isChecked()) {
                info.setChecked(false);
            }
        }
        mChooseList.clear();
    }

    private void selectAllCheck() {
        mChooseList.clear();
        for (UserBrandInfo info : mAllBackUpData) {
            // Records with an empty type are skipped because updateData places them in no group;
            // ticking them would count and delete rows the user cannot see.
            if (TextUtils.isEmpty(info.getType())) {
                continue;
            }
            info.setChecked(true);
            mChooseList.add(info);
        }
    }

    /**
     * In edit mode the title shows the selection count. With zero records selected, the delete
     * button is greyed and made unclickable, so a delete is never confirmed for an empty
     * selection.
     */
    private void updateTitle() {
        if (mIsEdit) {
            setTitle(String.format(getString(R.string.str_mange_has_choose), mChooseList.size()));
            if (mChooseList.size() == 0) {
                mDeleteBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_delete_unselect), null, null, null);
                mDeleteBtn.setTextColor(getResources().getColor(R.color.lv_title_color));
                mDeleteBtn.setClickable(false);
            } else {
                mDeleteBtn.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.icon_delete), null, null, null);
                mDeleteBtn.setTextColor(getResources().getColor(R.color.bl_yellow_color));
                mDeleteBtn.setClickable(true);
            }
        } else {
            setTitle(getString(R.string.str_me_manage_backup));
        }
    }

    /**
     * ExpandableList适配器
     */
    private class ExpandableListAdapter extends BaseExpandableListAdapter {
        /**
         * The group and child lists are the same list objects the activity rebuilds, not copies.
         */
        private Context                            context;
        private List<ArrayList<UserBrandInfo>>     childArray;
        private List<String>                       groupArray;

        public ExpandableListAdapter(Context context, List<String> groupArray, List<ArrayList<UserBrandInfo>> childArray) {
            this.context = context;
            this.groupArray = groupArray;
            this.childArray = childArray;
        }

        @Override
        public int getGroupCount() {
            return groupArray.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return childArray.get(groupPosition).size();
        }

        @Override
        public String getGroup(int groupPosition) {
            return groupArray.get(groupPosition);
        }

        @Override
        public UserBrandInfo getChild(int groupPosition, int childPosition) {
            return childArray.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids repeat across groups (each group starts at 0); with hasStableIds false the
            // list does not rely on them to track rows.
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A new group view is inflated on every call and convertView is not reused; the label
            // is written both to txt_view and to the first child of the root layout.
            String group = getGroup(groupPosition);
            LayoutInflater inflater = LayoutInflater.from(context);
            View groupView = inflater.inflate(R.layout.back_up_group_item_view, null);
            TextView textView = (TextView) groupView.findViewById(R.id.txt_view);
            textView.setText(group);
            textView.setTextColor(context.getResources().getColor(R.color.bl_hint_color));
            LinearLayout textLayout = (LinearLayout) groupView;
            TextView childAt = (TextView) textLayout.getChildAt(0);
            groupView.setBackgroundColor(context.getResources().getColor(R.color.brand_layout_bg));
            childAt.setText(group);
            return groupView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Rows are recycled through the holder pattern: a reused row's view references come
            // from its tag, and only the data is rebound below.
            ChildViewHolder holder = null;
            View childView = convertView;
            if (childView == null) {
                holder = new ChildViewHolder();
                LayoutInflater inflater = LayoutInflater.from(context);
                childView = inflater.inflate(R.layout.me_brand_model_item_layout, null);
                holder.meBrandView = (TextView) childView.findViewById(R.id.me_brand_view);
                holder.meFamilyView = (TextView) childView.findViewById(R.id.me_family_view);
                holder.roomModuleName = (TextView) childView.findViewById(R.id.room_module_name);
                holder.meModelView = (TextView) childView.findViewById(R.id.me_model_view);
                holder.backTime = (TextView) childView.findViewById(R.id.back_time);
                holder.seletIcon = (ImageView) childView.findViewById(R.id.select_icon);
                childView.setTag(holder);
            } else {
                holder = (ChildViewHolder) childView.getTag();
            }
            final UserBrandInfo userBrandInfo = getChild(groupPosition, childPosition);
            holder.meBrandView.setText(userBrandInfo.getBrand());
            holder.meFamilyView.setText(userBrandInfo.getFamilyName());
            // Room and module name are joined directly with no separator.
            String roomModule = userBrandInfo.getRoomName() + userBrandInfo.getModuleName();
            holder.roomModuleName.setText(roomModule);
            holder.meModelView.setText(userBrandInfo.getModel());
            holder.backTime.setText(String.format(getString(R.string.str_back_up_time), userBrandInfo.getSharetime()));
            // The checked state is read from the record itself, so a recycled row always shows the
            // tick of the record it now displays.
            holder.seletIcon.setVisibility(mIsEdit ? View.VISIBLE : View.GONE);
            holder.seletIcon.setImageDrawable(userBrandInfo.isChecked() ? getResources().getDrawable(R.drawable.icon_list_select)
                    : getResources().getDrawable(R.drawable.icon_list_unselect));
            // A new listener is set on each bind because a recycled row may now show a different
            // record; it captures this bind's record.
            holder.seletIcon.setOnClickListener(new OnSingleClickListener() {

                @Override
                public void doOnClick(View v) {
                    ImageView img = (ImageView) v;
                    if (!userBrandInfo.isChecked()) {
                        userBrandInfo.setChecked(true);
                        // The contains check prevents a record from entering the selection list
                        // twice, for example after select-all followed by tapping the same row.
                        if (!mChooseList.contains(userBrandInfo)) {
                            mChooseList.add(userBrandInfo);
                        }
                        img.setImageDrawable(getResources().getDrawable(R.drawable.icon_list_select));

                    } else {
                        userBrandInfo.setChecked(false);
                        mChooseList.remove(userBrandInfo);
                        img.setImageDrawable(getResources().getDrawable(R.drawable.icon_list_unselect));
                    }
                    // Only the title and the tapped icon are refreshed here; the rest of the list
                    // is not redrawn.
                    updateTitle();
                }
            });
            return childView;
        }

        class ChildViewHolder {
            TextView   meBrandView;
            TextView   meFamilyView;
            TextView   roomModuleName;
            TextView   meModelView;
            TextView   backTime;
            ImageView  seletIcon;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    };

    /**
     * 获取备份数据网络访问类
     * */
    private class QueryBackupDataTask extends AsyncTask<Void, Void, UserBrandInfoResult> {
        private BLProgressDialog progressDialog; 

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(ManageBackUpActivity.this, getString(R.string.str_common_loading));
            progressDialog.show();
        }

        @Override
        protected UserBrandInfoResult doInBackground(Void... params) {
            BLIRServicePresenter rmService = new BLIRServicePresenter(ManageBackUpActivity.this);
            // Runs off the UI thread; the first two query arguments are passed as null and only
            // the current user id is supplied.
            return rmService.queryUserBrand(null, null, AppContents.getUserInfo().getUserId());
        }

        @Override
        protected void onPostExecute(UserBrandInfoResult result) {
            super.onPostExecute(result);
            // If the activity is closing, the task returns at once and touches no views.
            if (isFinishing()) {
                return;
            }
            progressDialog.dismiss();
            // A successful query with records builds the list. An empty result switches to the
            // no-data layout, and a failed or null result removes the right buttons, so edit mode
            // cannot be entered without loaded data.
            if (result != null && result.getError() == 0) {

                if (result.getIrcodeList() != null && result.getIrcodeList().size() > 0) {
                    initData(result.getIrcodeList());
                } else {
                    mDataLayout.setVisibility(View.GONE);
                    mNoDataLayout.setVisibility(View.VISIBLE);
                    removeRightAllViews();
                }
            } else {
                removeRightAllViews();
            }
        }
    }

    /**
     * 删除备份数据网络访问类
     *
     */
    private class DeleteBackupDataTask extends AsyncTask<Void, Void, BaseResult> {
        private BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(ManageBackUpActivity.this, getString(R.string.str_common_loading));
            progressDialog.show();
        }

        @Override
        protected BaseResult doInBackground(Void... params) {
            // The delete request is sent only after a timestamp is fetched without error;
            // otherwise null is returned and onPostExecute only dismisses the dialog.
            RequestTimestampResult timestamp = BLFamilyTimestampPresenter.getTimestamp(ManageBackUpActivity.this);
            if (timestamp != null && timestamp.getError() == 0) {
                try {
                    String urlStr = BLApiUrls.DELETE_BACKUP();
                    UserHeadParam headInfo = new UserHeadParam();
                    headInfo.setUserid(AppContents.getUserInfo().getUserId());
                    // The header carries both the user id and the current family id, read from
                    // HomePageActivity's static family info.
                    headInfo.setFamilyid(HomePageActivity.mBlFamilyInfo.getFamilyId());

                    // The body has the form {"userid": <user id>, "iridList": [irid of each
                    // selected record]}.
                    JSONObject jsonParam = new JSONObject();
                    jsonParam.put("userid", AppContents.getUserInfo().getUserId());
                    JSONArray jsonArray =new JSONArray();
                    for (UserBrandInfo info : mChooseList) {
                        jsonArray.put(info.getIrid());
                    }
                    jsonParam.put("iridList", jsonArray);
                    String postJsonParam = jsonParam.toString();
                    BLHttpPostAccessor postData = new BLHttpPostAccessor(ManageBackUpActivity.this);
                    return postData.execute(urlStr, headInfo, postJsonParam, BaseResult.class);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(BaseResult result) {
            super.onPostExecute(result);
            if (isFinishing()) {
                return;
            }
            progressDialog.dismiss();
            // Success is judged by status here, while the query task checks error. On failure
            // nothing changes, so edit mode and the selection remain for another try.
            if (result != null && result.getStatus() == 0) {
                // This must run before exitEdit, because exitEdit empties mChooseList, which holds
                // exactly the records that were deleted.
                mAllBackUpData.removeAll(mChooseList);
                if (mAllBackUpData.size() == 0) {
                    exitEdit();
                    mDataLayout.setVisibility(View.GONE);
                    mNoDataLayout.setVisibility(View.VISIBLE);
                    removeRightAllViews();
                } else {
                    // Rebuilds the groups in place from the remaining records; exitEdit's
                    // notifyDataSetChanged then redraws the list with them.
                    updateData(mAllBackUpData);
                    exitEdit();
                }
            }
        }
    }

}
