/*
 * Shows a brand picker whose entries are grouped under the letters A to Z plus "#", first from
 * brand rows already stored in the local database and then again after a cloud query refreshes
 * those rows. onCreate shows a progress dialog and hands a callback to SearchEngine.prepare. That
 * callback loads the shared mBrandData map and mTotalSize through initData, then builds the layout
 * on the UI thread and starts a thread for queryCloudBrandList. Typing in the search box filters
 * the list view, and picking a brand opens RmPanelModelListActivity with the brand, device and
 * room.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLLog;
import cn.com.broadlink.econtrol.plus.db.dao.RmPanelBrandInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRoomInfo;
import cn.com.broadlink.econtrol.plus.db.data.RmPanelBrandInfo;
import cn.com.broadlink.econtrol.plus.http.data.GetProductBrandListResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.ProductAddPresenter;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.econtrol.plus.view.SearchEngine;
import cn.com.broadlink.econtrol.plus.view.rmpanel.RmPanelBrandGroupListView;
import cn.com.broadlink.econtrol.plus.view.rmpanel.RmPanelBrandListView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class RmPanelBrandListActivity extends TitleActivity implements TextWatcher, RmPanelBrandGroupListView.OnItemClickListener {
    private RmPanelBrandListView mListView;
    private EditText mEditText;
    private ImageView mClearButton;
    /**
     * Keys follow the order of the index letters, with "#" last, and only groups that hold at
     * least one brand are present; LinkedHashMap keeps that order for the grouped list.
     */
    private LinkedHashMap<String, ArrayList<RmPanelBrandInfo>> mBrandData = new LinkedHashMap<>();
    private String mPanelBrandId;
    private BLDeviceInfo mDeviceInfo;
    /**
     * Sum of the sizes of all groups in mBrandData, rebuilt on every initData call.
     */
    private int mTotalSize = 0;
    private ProductAddPresenter mProductAddPresenter;
    private LinearLayout mNoBrandLayout;
    private Button mNoBrandBtn;
    private BLRoomInfo mRoomInfo;
    private BLProgressDialog mBLProgressDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.str_select_brand);
        setBackWhiteVisible();

        mProductAddPresenter = ProductAddPresenter.getInstance(mApplication);
        // This string extra is the key for both DAO queries and for the cloud brand query.
        mPanelBrandId = getIntent().getStringExtra("INTENT_TYPE");
        mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
        mRoomInfo = (BLRoomInfo) getIntent().getSerializableExtra("INTENT_ROOM");
        mBLProgressDialog = BLProgressDialog.createDialog(this, R.string.str_querying);
        // The dialog stays up until the prepare callback has read local data and built the layout.
        mBLProgressDialog.show();
        SearchEngine.prepare(RmPanelBrandListActivity.this, new Runnable() {
            @Override
            public void run() {
                // Runs before setContentView, so only the map and count are touched here, not any
                // views.
                initData();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBLProgressDialog.dismiss();
                        // The content view is set only at this point, so every findViewById call
                        // must come after it.
                        setContentView(R.layout.rm_panel_brand_list_ayout);

                        mListView = (RmPanelBrandListView) findViewById(R.id.ac_brand_listview);
                        mEditText = (EditText) findViewById(R.id.et_put_identify);
                        mClearButton = (ImageView) findViewById(R.id.iv_clear);
                        mNoBrandLayout = (LinearLayout) findViewById(R.id.no_brand_layout);
                        mNoBrandBtn = (Button) findViewById(R.id.btn_no_brand);

                        mListView.init(RmPanelBrandListActivity.this, mBrandData);
                        // The scrollbar is hidden when there is a single letter group or 30 brands
                        // or fewer in total. For example, 3 groups with 25 brands gives GONE, and
                        // 3 groups with 40 brands gives VISIBLE.
                        mListView.setScrollBarVisibility(mBrandData.size() == 1 || mTotalSize <= 30 ? View.GONE : View.VISIBLE);
                        setListener();

                        // The network and database refresh runs off the UI thread, after the
                        // locally stored list is already on screen.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                queryCloudBrandList();
                            }
                        }).start();
                    }
                });
            }
        });
    }

    /**
     * On a non-null result with error 0, stores the returned brand names under mPanelBrandId,
     * rereads every group from the database through initData, and rebuilds the list on the UI
     * thread. Any exception is only logged, and the list keeps showing the data it had before.
     */
    private void queryCloudBrandList() {
        try {
            GetProductBrandListResult result = mProductAddPresenter.queryBrandList(mPanelBrandId);
            if (result != null && result.getError() == 0) {
                RmPanelBrandInfoDao brandInfoDao = new RmPanelBrandInfoDao(getHelper());
                brandInfoDao.createBrandList(result.getBrandnamelist(), mPanelBrandId);
                initData();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // reset comes before init so the view drops the groups from the earlier
                        // load.
                        mListView.reset();
                        mListView.init(RmPanelBrandListActivity.this, mBrandData);
                        mListView.setScrollBarVisibility(mBrandData.size() == 1 || mTotalSize <= 30 ? View.GONE : View.VISIBLE);
                        setListener();
                    }
                });
            }

        } catch (Exception e) {
            BLLog.e("update data err", e.getMessage(), e);
        }

    }

    /**
     * Clears the map and the count, then runs one DAO query per index entry and keeps only the
     * non-empty results. A SQLException stops the loop, which leaves the map holding the groups
     * read up to that point.
     */
    private void initData() {
        try {
            mBrandData.clear();
            mTotalSize = 0;
            RmPanelBrandInfoDao brandInfoDao = new RmPanelBrandInfoDao(getHelper());

            String[] indexs = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
                    "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
                    "#"};
            for (int i = 0; i < indexs.length; i++) {
                ArrayList<RmPanelBrandInfo> list = null;
                // The last index, "#", uses queryBrandOtherList, while every letter uses
                // queryBrandNorList with that letter.
                if (i == (indexs.length - 1)) {
                    list = (ArrayList<RmPanelBrandInfo>)
                            brandInfoDao.queryBrandOtherList(mPanelBrandId);
                } else {
                    list = (ArrayList<RmPanelBrandInfo>)
                            brandInfoDao.queryBrandNorList(indexs[i], mPanelBrandId);
                }
                // Empty results are skipped, so no letter appears without brands and mTotalSize
                // counts only listed brands.
                if (!list.isEmpty()) {
                    mTotalSize += list.size();
                    mBrandData.put(indexs[i], list);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void setListener() {
        mListView.setOnItemClickListener(this);
        mEditText.addTextChangedListener(this);
        mClearButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Setting null text fires the text watcher with empty text, which resets the
                // search and hides this button.
                mEditText.setText(null);
            }
        });

        mNoBrandBtn.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The text is lowercased before the list view filters on it.
        mListView.onSearch(s.toString().toLowerCase());
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The clear icon is shown only while the box holds text.
        if (s.length() != 0) {
            mClearButton.setVisibility(View.VISIBLE);
        } else {
            mClearButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemClick(View view, int group, int position) {
        // Only a non-negative position leads to an item lookup and the model screen.
        if (position >= 0) {
            RmPanelBrandInfo brandInfo = mListView.getItem(group, position);
            Intent intent = new Intent();
            // RmPanelModelListActivity reads these three extras under the same keys, and takes the
            // device and room unchanged from this screen's intent.
            intent.putExtra("INTENT_OBJECT", brandInfo);
            intent.putExtra("INTENT_DEVICE", mDeviceInfo);
            intent.putExtra("INTENT_ROOM", mRoomInfo);
            intent.setClass(RmPanelBrandListActivity.this, RmPanelModelListActivity.class);
            startActivity(intent);
        }
    }
}
