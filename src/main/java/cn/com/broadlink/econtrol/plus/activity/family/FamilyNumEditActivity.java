/*
 * Lets the user pick family members and remove them from a family through a signed, encrypted HTTP
 * request. onCreate reads the family, its member list and the members' user details from the
 * launching intent. It then shows the members in a ListView whose adapter reads the shared
 * selection list mDeleteList. Tapping a row toggles that member's id in mDeleteList, redraws the
 * rows and shows or hides the delete bar. Pressing delete runs DeleteUserTask, which fetches a
 * timestamp and key, then posts the encrypted request; on success it removes the chosen members
 * locally and returns the updated member list to the caller as the activity result.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.com.broadlink.account.result.BLGetUserInfoResult.UserInfo;
import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLBitmapUtils;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.data.BLFamilyInfo;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.http.data.FamilyNumEditParam;
import cn.com.broadlink.econtrol.plus.http.data.FamilyNumResult;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import com.alibaba.fastjson.JSON;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 删除，管理家庭成员
 * 
 *
 */
public class FamilyNumEditActivity extends TitleActivity {

    /**
     * Member list received under the "INTENT_ACTION" extra; the adapter is built over this same
     * list, and after a successful delete it is trimmed and sent back under the same key.
     */
    private FamilyNumResult mFamilyNumResult;
    private BLFamilyInfo mBlFamilyInfo;
    /**
     * User ids currently selected for deletion, in tap order; each id appears at most once because
     * taps toggle it in and out. It also becomes the member list of the delete request.
     */
    private List<String> mDeleteList = new ArrayList<String>();
    
    private FrameLayout mManagerLayout;
    private FrameLayout mDeleteLayout;
    
    private LinearLayout mListLayout;
    private LinearLayout mEditLayout;
    /**
     * Maps user id to profile details so each row can show a nickname and icon; filled once in
     * init.
     */
    private HashMap<String, UserInfo> mUserInfoMap = new HashMap<String, UserInfo>();
    private ListView mNumListView;
    private FamilyNumAdapter mFamilyNumAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_num_edit_layout);
        setBackVisible(R.string.str_common_cancel);

        // init must run first because the adapter below is built from mFamilyNumResult, and
        // setListener needs the views that findView looks up.
        init();
        findView();
        setListener();

        mFamilyNumAdapter = new FamilyNumAdapter(FamilyNumEditActivity.this, mFamilyNumResult.getFamilymember());
        mNumListView.setAdapter(mFamilyNumAdapter);

    }
    
    private void findView(){
        mNumListView = (ListView) findViewById(R.id.num_listview);
        mEditLayout = (LinearLayout) findViewById(R.id.edit_layout);
        mListLayout = (LinearLayout) findViewById(R.id.list_layout);
        
        mManagerLayout = (FrameLayout) findViewById(R.id.manager_layout);
        mDeleteLayout = (FrameLayout) findViewById(R.id.delete_layout);
    }

    private void setListener() {
        
        mNumListView.setOnItemClickListener(new OnSingleItemClickListener() {
            
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                // The signed-in user's own row ignores taps, so a user can never put their own id
                // in the delete list.
                if (mFamilyNumAdapter.getItem(position).getUserid().equals(AppContents.getUserInfo().getUserId())) {
                    return;
                }
                // Toggle: if the id is already selected at index i it is removed, otherwise
                // appended; e.g. with ["a","b"] selected, tapping "b" finds index 1 and leaves
                // ["a"].
                int i = isDelele(mFamilyNumAdapter.getItem(position).getUserid());
                if (i >= 0) {
                    mDeleteList.remove(i);
                } else {
                    mDeleteList.add(mFamilyNumAdapter.getItem(position).getUserid());
                }
                showEditLayout();
                
                // Redraw so each row's chosen or unchosen icon reflects the updated selection.
                mFamilyNumAdapter.notifyDataSetChanged();
            }
        });
        
        mManagerLayout.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
            }
        });
        
        // 删除
        mDeleteLayout.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {

                // Runs on EControlApplication.FULL_TASK_EXECUTOR instead of AsyncTask's default
                // executor; the request carries whatever ids mDeleteList holds at this moment.
                new DeleteUserTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
            }
        });
    }

    private void init() {
        // Reads three serialized extras: the family, the member list, and an ArrayList of user
        // details that the loop below iterates.
        mBlFamilyInfo = (BLFamilyInfo) getIntent().getSerializableExtra("INTENT_FAMILY");
        mFamilyNumResult = (FamilyNumResult) getIntent().getSerializableExtra("INTENT_ACTION");
        ArrayList<UserInfo> userInfoList = (ArrayList<UserInfo>) getIntent().getSerializableExtra("INTENT_ARRAY");
        // A later entry with the same user id overwrites an earlier one.
        for (UserInfo userInfo : userInfoList) {
            mUserInfoMap.put(userInfo.getUserid(), userInfo);
        }
    }

    /**
     * 
     * @param userID
     * @return 成员在家庭成员列表中的位置，不存在返回-1
     */
    private int checkIndex(String userID) {
        // Linear search over the current member list, so positions reflect any removals already
        // made; the first match wins.
        for (int i = 0; i < mFamilyNumResult.getFamilymember().size(); i++) {
            if (mFamilyNumResult.getFamilymember().get(i).getUserid().equals(userID)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 
     * @param userId
     * @return 成员在待删除列表中的位置，不在列表中返回-1
     */
    private int isDelele(String userId) {
        // Same linear search as checkIndex but over the selection, returning the first matching
        // position.
        for (int i = 0; i < mDeleteList.size(); i++) {
            if (userId.equals(mDeleteList.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 显示删除
     */
    private void showEditLayout() {
        // The cast requires mListLayout's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mListLayout.getLayoutParams();
        // With nothing selected the bar is hidden and the list keeps only its 20 dp top margin.
        if (mDeleteList.isEmpty()) {//删除为空
            mEditLayout.setVisibility(View.GONE);
            layoutParams.setMargins(0, BLCommonUtils.dip2px(this, 20), 0, 0);
            mListLayout.setLayoutParams(layoutParams);
        } else {
            // Any selection shows the bar and gives the list a 45 dp bottom margin in addition to
            // the 20 dp top margin.
            mEditLayout.setVisibility(View.VISIBLE);
            layoutParams.setMargins(0, BLCommonUtils.dip2px(this, 20), 0, BLCommonUtils.dip2px(this, 45));
            mListLayout.setLayoutParams(layoutParams);
        }
    }

    /**
     * Renders one member per row from the shared member list, reading mDeleteList and mUserInfoMap
     * from the enclosing activity.
     */
    class FamilyNumAdapter extends ArrayAdapter<FamilyNumResult.FamilyNumInfo> {

        private BLImageLoaderUtils mBlImageLoaderUtils;

        public FamilyNumAdapter(Context context, List<FamilyNumResult.FamilyNumInfo> objects) {
            // The resource ids of 0 are not used for rows, since getView inflates its own layout.
            super(context, 0, 0, objects);
            mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are recycled; the holder caches the child lookups, and every branch below
            // sets each child's state so a reused row does not keep another member's selection or
            // admin label.
            ViewHodler viewHodler;
            View contentView = convertView;
            if (null == convertView) {
                viewHodler = new ViewHodler();
                contentView = getLayoutInflater().inflate(R.layout.family_num_manager_item_layout, null);
                viewHodler.selectView = (ImageView) contentView.findViewById(R.id.edit_icon_view);
                viewHodler.userIconView = (ImageView) contentView.findViewById(R.id.usericon_view);
                viewHodler.userNameView = (TextView) contentView.findViewById(R.id.username_view);
                viewHodler.adminView = (TextView) contentView.findViewById(R.id.admin_view);
                contentView.setTag(viewHodler);
            } else {
                viewHodler = (ViewHodler) contentView.getTag();
            }
            // The own row hides its selection icon with INVISIBLE, which keeps the icon's space so
            // rows stay aligned.
            if (getItem(position).getUserid().equals(AppContents.getUserInfo().getUserId())) {
                viewHodler.selectView.setVisibility(View.INVISIBLE);
            } else {
                viewHodler.selectView.setVisibility(View.VISIBLE);
                if (isDelele(getItem(position).getUserid()) != -1) {
                    viewHodler.selectView.setImageResource(R.drawable.icon_chosen);
                } else {
                    viewHodler.selectView.setImageResource(R.drawable.icon_unchose);
                }
            }
            // The admin label shows only when the member's type equals
            // FamilyNumActivity.TYPE_ADMIN.
            if (getItem(position).getType() == FamilyNumActivity.TYPE_ADMIN) {
                viewHodler.adminView.setVisibility(View.VISIBLE);
            } else {
                viewHodler.adminView.setVisibility(View.INVISIBLE);
            }

            // Details come from the map by user id; a member absent from the map falls into the
            // else branch.
            UserInfo userInfo = mUserInfoMap.get(getItem(position).getUserid());
            // Rows without matching user details show no name and the default icon.
            if (userInfo != null) {
                viewHodler.userNameView.setText(userInfo.getNickname());
                if (!TextUtils.isEmpty(userInfo.getIcon())) {
                    // Remote icons load asynchronously; when a non-null bitmap arrives it is
                    // replaced by a circular version.
                    mBlImageLoaderUtils.displayImage(userInfo.getIcon(), viewHodler.userIconView,
                            new SimpleImageLoadingListener() {

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    super.onLoadingComplete(imageUri, view, loadedImage);
                                    if (loadedImage != null) {
                                        ((ImageView) view).setImageBitmap(BLBitmapUtils.toImageCircle(loadedImage));
                                    }
                                }
                            });
                } else {
                    viewHodler.userIconView.setImageResource(R.drawable.default_pc);
                }
            } else {
                viewHodler.userNameView.setText(null);
                viewHodler.userIconView.setImageResource(R.drawable.default_pc);
            }

            return contentView;
        }

        class ViewHodler {
            ImageView selectView;
            ImageView userIconView;
            TextView userNameView;
            TextView adminView;
        }
    }
    
    /**
     * Sends the delete request off the UI thread while a progress dialog is shown; the outcome is
     * handled in onPostExecute.
     */
    class DeleteUserTask extends AsyncTask<Void, Void, BaseResult>{
        BLProgressDialog progressDialog; 
                
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog =BLProgressDialog.createDialog(FamilyNumEditActivity.this, null);
            progressDialog.show();
        }

        @Override
        protected BaseResult doInBackground(Void... params) {
            BaseResult result = null;
            // A timestamp and key must be obtained first; if that fails the task returns null and
            // no delete request is sent.
            RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter
                    .getTimestamp(FamilyNumEditActivity.this);

            if (requestTimestampResult != null && requestTimestampResult.getError() == 0) {

                FamilyNumEditParam param = new FamilyNumEditParam();
                param.setUserid(AppContents.getUserInfo().getUserId());
                param.setFamilyid(mBlFamilyInfo.getFamilyId());
                // The request lists the selected ids as the members to remove from this family.
                param.setFamilymember(mDeleteList);
                
                // The same JSON string is encrypted with the key from the timestamp reply and fed
                // into the signature, so both must be built from it.
                String contentStr = JSON.toJSONString(param);
                // aes
                byte[] aesData = BLEncryptUtils.aesNoPadding(requestTimestampResult.getKey(),contentStr);

                // get request header
                UserHeadParam uhp = new UserHeadParam(requestTimestampResult.getTimestamp(),
                        BLEncryptUtils.MD5String(contentStr + "SIGN_SALT_PLACEHOLDER" + requestTimestampResult.getTimestamp()
                                + AppContents.getUserInfo().getUserId()));
                // The header built above carries the timestamp and an MD5 signature over the body,
                // a fixed salt string, the timestamp and the user id; the session, user id and
                // family id complete it.
                uhp.setLoginsession(AppContents.getUserInfo().getSession());
                uhp.setUserid(AppContents.getUserInfo().getUserId());
                uhp.setFamilyid(mBlFamilyInfo.getFamilyId());
                // Posts the encrypted bytes and parses the reply as BaseResult, which is handed to
                // onPostExecute.
                result = new BLHttpPostAccessor(FamilyNumEditActivity.this).execute(BLApiUrls.Family.FAMILY_NUM_DELETE(),
                                uhp, aesData, BaseResult.class);
            }
            return result;
        }

        @Override
        protected void onPostExecute(BaseResult result) {
            super.onPostExecute(result);
            // The dialog is dismissed on every outcome; on a null result or a nonzero error the
            // screen stays open with the selection unchanged.
            progressDialog.dismiss();
            if (result != null && result.getError() == 0) {
                // Each id is looked up afresh because removals shift positions: with members
                // [A,B,C] and selection [C,A], C is found at 2 giving [A,B], then A at 0 giving
                // [B]. Ids not present are skipped.
                for (int i = 0; i < mDeleteList.size(); i++) {
                    int checkIndex = checkIndex(mDeleteList.get(i));
                    if (checkIndex != -1) {
                        //删除家庭成员
                        mFamilyNumResult.getFamilymember().remove(checkIndex);
                    }
                }
                // The trimmed list goes back under "INTENT_ACTION" with RESULT_OK, then back()
                // leaves the screen.
                Intent intent =new Intent();
                intent.putExtra("INTENT_ACTION", mFamilyNumResult);
                setResult(Activity.RESULT_OK,intent);
                back();
            }
        }
        
    }

}
