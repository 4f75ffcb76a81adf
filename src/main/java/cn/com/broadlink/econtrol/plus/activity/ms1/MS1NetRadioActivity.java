/*
 * Shows the network radio stations stored in the local database and turns a tapped station into a
 * bind request. The list is loaded by classification id, or by area name when no id is given.
 * onResume reloads the shared mNetSourceList and then updates the empty-state and title views, so
 * changes made on the add/edit screen show up on return. A tap builds a single-entry
 * "source-setting" MS1BindSourceResult and passes it, with the received bind info and INTENT_ID
 * value, to MS1BoundUnit.showBoundSourceAlert. For the custom classification only, an add button
 * and long-press edit/delete are wired up.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.adapter.ms1.MS1NetSourceAdapter;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.ms1.MS1BoundUnit;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.db.dao.MS1NetRadioInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.MS1NetRadioInfo;
import cn.com.broadlink.econtrol.plus.http.data.BindSoureInfo;
import cn.com.broadlink.econtrol.plus.http.data.MS1BindSourceResult;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLListAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MS1NetRadioActivity extends TitleActivity {

    /**
     * Backing list for the adapter and for every click handler, which index it by row position.
     * initM1NetSource clears and refills this same instance, so the adapter keeps a valid
     * reference.
     */
    private List<MS1NetRadioInfo>         mNetSourceList  = new ArrayList<MS1NetRadioInfo>();

    private TextView                      mPageNameView;

    private TextView                      mAddRadioHintView;

    private ListView                      mSourceList;

    private MS1NetSourceAdapter           mM1NetSourceAdapter;

    private LinearLayout                  mNoRadioHintLayout;

    private LinearLayout                  mRadioListLayout;

    /**
     * Read from INTENT_INDEX. When null or empty, the list is queried by area instead. When it
     * equals MS1Constat.NetRadioId.CUSTOM, add, edit and delete are enabled.
     */
    private String                        mRadioClassifyID;

    /**
     * Read from INTENT_ACTION. It becomes the source of every bind request and is shown in the
     * page title.
     */
    private String                        mBindSourceName;
    private MS1BoundUnit                  mM1BoundUnit;
    /**
     * Not read or changed here. It is handed unchanged, with did, to showBoundSourceAlert on each
     * tap.
     */
    private MS1BindSourceResult           currentBindInfo;
    private String                        did;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms1_net_radio_list_layout);

        setBackWhiteVisible();

        setTitle(getIntent().getStringExtra("INTENT_NAME"));
        mRadioClassifyID = getIntent().getStringExtra("INTENT_INDEX");
        mBindSourceName = getIntent().getStringExtra("INTENT_ACTION");
        mM1BoundUnit = MS1BoundUnit.getInstance(this);
        // MS1NetRadioAreaActivity passes both on from the classification screen.
        currentBindInfo = (MS1BindSourceResult) getIntent().getSerializableExtra("INTENT_DATA");
        did = getIntent().getStringExtra("INTENT_ID");

        findView();
        setListener();

        // Must exist before onResume runs, because initM1NetSource calls notifyDataSetChanged on
        // it. onCreate always completes before the first onResume.
        mM1NetSourceAdapter = new MS1NetSourceAdapter(this, mNetSourceList);
        mSourceList.setAdapter(mM1NetSourceAdapter);

    }

    private void findView() {
        mPageNameView = (TextView) findViewById(R.id.page_name);
        mAddRadioHintView = (TextView) findViewById(R.id.add_radio_view);
        mSourceList = (ListView) findViewById(R.id.source_listview);
        mNoRadioHintLayout = (LinearLayout) findViewById(R.id.no_radio_layout);
        mRadioListLayout = (LinearLayout) findViewById(R.id.radio_list_layout);
    }

    private void setListener() {
        mSourceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                BindSoureInfo info = new BindSoureInfo();
                // The Chinese or English channel name is picked by the current locale. The stored
                // address is the same in both cases.
                if(BLCommonUtils.isZh(MS1NetRadioActivity.this)){
                    info.setName(mNetSourceList.get(position).getChannelName());
                }else{
                    info.setName(mNetSourceList.get(position).getChannelEnName());
                }
                info.setPbType(MS1Constat.PBType.PLAY_LIST);
                info.setSource(mBindSourceName);
                // The channel address is wrapped as the first field of a colon-separated URL. For
                // example, address "abc" gives "IR:abc:-:-".
                info.setUrl(String.format("IR:%1$s:-:-", mNetSourceList.get(position).getChannelAddress()));

                // The request always carries exactly one station, under the command
                // "source-setting".
                List<BindSoureInfo> list = new ArrayList<BindSoureInfo>();
                list.add(info);
                MS1BindSourceResult result = new MS1BindSourceResult();
                result.setCommand("source-setting");
                result.setMap(list);
                mM1BoundUnit.showBoundSourceAlert(MS1NetRadioActivity.this, currentBindInfo, result, did);
            }
        });

        // Only custom radio lists can be added to, edited and deleted
        if (mRadioClassifyID != null && mRadioClassifyID.equals(MS1Constat.NetRadioId.CUSTOM)) {
            setRightButtonOnClickListener(R.drawable.m1_add, new OnSingleClickListener() {
                @Override
                public void doOnClick(View v) {
                    toEditRadioActivity(null);
                }
            });
            mSourceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    // The option order fixes the index that onClick receives: 0 is edit and 1 is
                    // delete.
                    String[] names = new String[] { getString(R.string.str_common_edit), getString(R.string.str_common_delete) };
                    BLListAlert.showAlert(MS1NetRadioActivity.this, getString(R.string.str_common_hint), names, new BLListAlert.OnItemClickLister() {

                        @Override
                        public void onClick(int which) {
                            switch (which) {
                            case 0:
                                // position is captured when the row is long-pressed. The list is
                                // read again when the option is picked.
                                toEditRadioActivity(mNetSourceList.get(position));
                                break;
                            case 1:
                                deleteAlert(mNetSourceList.get(position));
                                break;
                            }
                        }
                    });
                    // Returning true consumes the long press, so onItemClick does not also start a
                    // bind request.
                    return true;
                }
            });
        }
    }

    private void deleteAlert(final MS1NetRadioInfo radioInfo) {
        BLAlert.showDilog(this, R.string.str_common_hint, R.string.delete_hint,
                R.string.str_common_sure, R.string.str_common_cancel, new BLDialogOnClickListener() {

                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        MS1NetRadioInfoDao dao = null;
                        try {
                            // The row is deleted from the database first. If that throws, the
                            // in-memory list and the adapter are left unchanged.
                            dao = new MS1NetRadioInfoDao(getHelper());
                            dao.delete(radioInfo);
                            // radioInfo is the instance taken from mNetSourceList, so remove finds
                            // and drops that same row.
                            mNetSourceList.remove(radioInfo);
                            mM1NetSourceAdapter.notifyDataSetChanged();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void toEditRadioActivity(MS1NetRadioInfo radioInfo) {
        Intent intent = new Intent();
        // A null extra means a new radio should be created. Otherwise the existing record is
        // passed for editing.
        intent.putExtra("INTENT_ACTION", radioInfo);
        intent.setClass(MS1NetRadioActivity.this, MS1AddCustomRadioActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded before the views are updated, because initView decides between the
        // empty hint and the list from mNetSourceList.
        initM1NetSource();
        initView();
    }

    private void initView() {
        // With no stations, the list is hidden and the no-radio hint is shown. The "add radio"
        // hint appears only for the custom classification, the only one with an add button.
        if (mNetSourceList.isEmpty()) {
            mNoRadioHintLayout.setVisibility(View.VISIBLE);
            mRadioListLayout.setVisibility(View.GONE);
            if (mRadioClassifyID != null && mRadioClassifyID.equals(MS1Constat.NetRadioId.CUSTOM)) {
                mAddRadioHintView.setVisibility(View.VISIBLE);
            } else {
                mAddRadioHintView.setVisibility(View.GONE);
            }
        } else {
            mNoRadioHintLayout.setVisibility(View.GONE);
            mRadioListLayout.setVisibility(View.VISIBLE);
        }

        // The title combines the music label with the bound source name.
        mPageNameView.setText(getString(R.string.format_m1_bound_source, getString(R.string.music), getSoureName(mBindSourceName)));
    }

    /**
     * Returns the name unchanged.
     */
    private String getSoureName(String name) {
        return name;
    }

    private void initM1NetSource() {
        MS1NetRadioInfoDao dao = null;
        try {
            // Clearing first keeps repeated resumes from appending duplicate rows.
            mNetSourceList.clear();
            dao = new MS1NetRadioInfoDao(getHelper());
            // Without a classify id the list is opened from an area and filtered by it
            if (TextUtils.isEmpty(mRadioClassifyID)) {
                // INTENT_CONFIG holds the area's English name, set by MS1NetRadioAreaActivity.
                mNetSourceList.addAll(dao.queryRadioByChannelName(getIntent().getStringExtra("INTENT_CONFIG")));
            } else {
                mNetSourceList.addAll(dao.queryRadioByClassifyId(mRadioClassifyID));
            }
            mM1NetSourceAdapter.notifyDataSetChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
