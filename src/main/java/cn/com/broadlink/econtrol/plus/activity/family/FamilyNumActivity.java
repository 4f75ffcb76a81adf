/*
 * Shows the members of a family in a grid and lists the administrators by nickname. onCreate
 * builds a map from user id to profile using the INTENT_ARRAY extra. initView then reads the
 * membership from the INTENT_ACTION extra, drops profiles of users who are no longer members, and
 * fills the grid and the admin text. An admin viewing the page sees a manage button that opens
 * FamilyNumEditActivity with the current data; when that screen returns RESULT_OK, initView runs
 * again with the returned intent.
 */
package cn.com.broadlink.econtrol.plus.activity.family;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.account.result.BLGetUserInfoResult;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLBitmapUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.http.data.FamilyNumResult;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FamilyNumActivity extends TitleActivity {

    /**
     * Member type value that marks an administrator in FamilyNumInfo.getType.
     */
    public static final int                             TYPE_ADMIN         = 0x00;

    private GridView                                    mNumGridView;
    private TextView                                    mAdminlistView;
    private FamilyNumAdapter                            mFamilyNumAdapter;
    /**
     * Profiles shown in the grid. initView removes non-members from this same list, so it shrinks
     * with each membership update, and it is also what the edit screen receives.
     */
    private ArrayList<BLGetUserInfoResult.UserInfo>     mUserInfoList;
    /**
     * Built once in init from the full profile list and not filtered when members leave, so it
     * still resolves names for every profile originally passed in.
     */
    private HashMap<String, BLGetUserInfoResult.UserInfo> mUserInfoMap = new HashMap<String, BLGetUserInfoResult.UserInfo>();
    private LinearLayout                                mNumManagerButton;
    private FamilyNumResult                             mFamilyNumResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.family_num_layout);
        setTitle(R.string.str_settings_place_members);
        setBackWhiteVisible();
        // init must run before initView, which reads the list and map that init fills.
        init();
        findView();
        setListener();
        initView(getIntent());
    }

    private void findView() {
        mNumGridView = (GridView) findViewById(R.id.family_num_gridview);
        mAdminlistView = (TextView) findViewById(R.id.num_list_view);
        mNumManagerButton = (LinearLayout) findViewById(R.id.btn_num_manager);
    }

    private void setListener() {

        mNumManagerButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();

                // 点击事件直接传数据
                intent.putExtra("INTENT_FAMILY",
                        getIntent().getSerializableExtra("INTENT_FAMILY"));
                intent.putExtra("INTENT_ACTION", mFamilyNumResult);
                intent.putExtra("INTENT_ARRAY", mUserInfoList);
                intent.setClass(FamilyNumActivity.this, FamilyNumEditActivity.class);
                // Request code 8 is matched in onActivityResult to reload the member data returned
                // by the edit screen.
                startActivityForResult(intent, 8);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 8 && resultCode == RESULT_OK) {
            initView(data);
        }
    }

    private void init() {
        mUserInfoList = getIntent().getParcelableArrayListExtra("INTENT_ARRAY");
        // If two profiles share a user id, the later one replaces the earlier one in the map.
        for (BLGetUserInfoResult.UserInfo info : mUserInfoList) {
            mUserInfoMap.put(info.getUserid(), info);
        }
    }

    private void initView(Intent editIntent) {
        mFamilyNumResult = (FamilyNumResult) editIntent.getSerializableExtra("INTENT_ACTION");

        List<String> userIdList = new ArrayList<String>();
        for (FamilyNumResult.FamilyNumInfo info : mFamilyNumResult.getFamilymember()) {
            userIdList.add(info.getUserid());
        }

        // 过滤已不在成员列表中的用户
        Iterator<BLGetUserInfoResult.UserInfo> iterator = mUserInfoList.iterator();
        // Removal goes through the iterator, because removing from the list inside a for-each loop
        // would throw ConcurrentModificationException.
        while (iterator.hasNext()) {
            BLGetUserInfoResult.UserInfo info = iterator.next();
            if (!userIdList.contains(info.getUserid())) {
                iterator.remove();
            }
        }
        // A new adapter is created on every call, so a reload after editing replaces the grid
        // contents.
        mFamilyNumAdapter = new FamilyNumAdapter(this, mUserInfoList);
        mNumGridView.setAdapter(mFamilyNumAdapter);

        StringBuffer buffer = new StringBuffer();
        for (FamilyNumResult.FamilyNumInfo info : mFamilyNumResult.getFamilymember()) {
            // Each admin's nickname is appended followed by a comma. The manage button becomes
            // visible only when the current user is one of the admins, and it is never hidden
            // here, so it stays visible once shown.
            if (info.getType() == TYPE_ADMIN) {
                buffer.append(mUserInfoMap.get(info.getUserid()).getNickname()).append(",");
                if (info.getUserid().equals(AppContents.getUserInfo().getUserId())) {
                    mNumManagerButton.setVisibility(View.VISIBLE);
                }
            }
        }

        // Drops the trailing comma. For admins A and B the buffer holds A,B, and the text becomes
        // A,B. With no admins the text is left unchanged.
        if (buffer.length() > 0) {
            mAdminlistView.setText(buffer.toString().substring(0, buffer.length() - 1));
        }
    }

    /**
     * Grid adapter over the filtered profile list that reuses item views through a tag-held
     * holder. Names and icons are read from mUserInfoMap by the item's user id, not from the item
     * itself.
     */
    class FamilyNumAdapter extends ArrayAdapter<BLGetUserInfoResult.UserInfo> {

        private BLImageLoaderUtils mBlImageLoaderUtils;

        class ViewHodler {
            ImageView userIconView;
            TextView  userNameView;
        }

        public FamilyNumAdapter(Context context, List<BLGetUserInfoResult.UserInfo> objects) {
            // Resource ids of 0 are passed because getView inflates its own item layout instead of
            // using a default one.
            super(context, 0, 0, objects);

            mBlImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHodler hodler = null;
            // A new item view is inflated only when no recycled view is offered; otherwise the
            // holder saved in its tag is reused.
            if (null == convertView) {
                hodler = new ViewHodler();
                convertView = getLayoutInflater().inflate(R.layout.family_num_list_item_layout, null);
                hodler.userIconView = (ImageView) convertView.findViewById(R.id.user_icon_view);
                hodler.userNameView = (TextView) convertView.findViewById(R.id.user_name_view);
                convertView.setTag(hodler);
            } else {
                hodler = (ViewHodler) convertView.getTag();
            }

            hodler.userNameView.setText(mUserInfoMap.get(getItem(position).getUserid()).getNickname());
            // An empty icon shows the default avatar without starting a load. A loaded bitmap is
            // cropped to a circle, while a load that yields no bitmap leaves the view unchanged.
            if (!TextUtils.isEmpty(mUserInfoMap.get(getItem(position).getUserid()).getIcon())) {
                mBlImageLoaderUtils.displayImage(mUserInfoMap.get(getItem(position).getUserid()).getIcon(),
                        hodler.userIconView, new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                if (loadedImage != null) {
                                    ((ImageView) view).setImageBitmap(BLBitmapUtils.toImageCircle(loadedImage));
                                }
                            }
                        });
            } else {
                hodler.userIconView.setImageResource(R.drawable.default_pc);
            }
            return convertView;
        }
    }

}
