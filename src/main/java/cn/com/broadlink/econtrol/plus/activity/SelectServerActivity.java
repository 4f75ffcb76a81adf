/*
 * Lists the app servers from BLCommonUtils.getAppServerInfo and lets the user switch to another
 * one, stored in preferences. initData marks the current entry by matching each license against
 * the "APP_SERVER_LICENSE" preference; the adapter highlights that row and passes taps through the
 * private OnClickListener interface to the handler registered in setListener. Confirming a switch
 * writes the chosen server's license, company id, name resource id and package name to
 * preferences, calls BLPicker.finish, reinitialises the SDK through the application and closes the
 * screen. initData must run before initView builds the adapter, and initView before setListener,
 * which registers on mAdapter.
 */
package cn.com.broadlink.econtrol.plus.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLPreferencesUtils;
import cn.com.broadlink.econtrol.plus.data.BLAppServerInfo;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;
import cn.com.broadlink.sdkplugin.BLPicker;

import java.util.ArrayList;
import java.util.List;

public class SelectServerActivity extends TitleActivity {

    private RecyclerView         mRV;

    private List<BLAppServerInfo> mList           = new ArrayList<BLAppServerInfo>();

    /**
     * Index of the current server in mList. When no license matches the stored one it stays 0, so
     * the first entry is shown as current.
     */
    private int                  mSelectPosition;

    private ServerAdapter        mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_server_layout);
        initData();
        findView();
        initView();
        setListener();
    }

    private void initData(){
        // Replaces the empty list made at construction; the loop below stops at the first entry
        // whose license equals the stored value.
        mList = BLCommonUtils.getAppServerInfo(this);
        for(int i=0;i<mList.size();i++){
            if(mList.get(i).getLicense().equals(BLPreferencesUtils.getString(this,"APP_SERVER_LICENSE"))){
                mSelectPosition = i;
                break;
            }
        }
    }

    private void findView() {
        mRV = (RecyclerView) findViewById(R.id.rv);
    }

    private void initView() {
        setTitle(R.string.str_select_server_title);
        setBackVisible(0, 0, R.drawable.icon_back_black);
        setTitleBackgroundColor(Color.parseColor("#FFFFFF"));
        setTitleTextColor(Color.parseColor("#111111"));
        mAdapter = new ServerAdapter();
        mRV.setLayoutManager(new LinearLayoutManager(this));
        mRV.setAdapter(mAdapter);
    }


    private void setListener() {
        mAdapter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final int position) {
                // Tapping the current server does nothing, so no dialog is shown for it.
                if(position == mSelectPosition){
                    return;
                }
                final BLAppServerInfo appServerInfo = mList.get(position);
                // getName yields a string resource id: it is resolved here for the dialog text and
                // stored as an int under "APP_SERVER_NAME".
                String name = getString(appServerInfo.getName());
                BLAlert.showDilog(SelectServerActivity.this,null,getString(R.string.str_select_server_hint,name),getString(R.string.str_select_server_switch),getString(R.string.str_common_cancel),new BLDialogOnClickListener(){
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        // All four preferences are written before BLPicker.finish and the SDK
                        // reinitialisation, and the activity closes afterwards, so mSelectPosition
                        // is never updated for the new choice.
                        BLPreferencesUtils.putString(SelectServerActivity.this,
                                "APP_SERVER_LICENSE",appServerInfo.getLicense());
                        BLPreferencesUtils.putString(SelectServerActivity.this,
                                "APP_SERVER_COMPANY_ID",appServerInfo.getCompanyId());
                        BLPreferencesUtils.putInt(SelectServerActivity.this,
                                "APP_SERVER_NAME",appServerInfo.getName());
                        BLPreferencesUtils.putString(SelectServerActivity.this,
                                "APP_SERVER_PACKAGE_NAME",appServerInfo.getPackageName());
                        BLPicker.finish();
                        mApplication.initEControlSDK();
                        SelectServerActivity.this.finish();
                    }
                });
            }
        });
    }

    private class ServerAdapter extends RecyclerView.Adapter<ServerAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            View itemLayout = getLayoutInflater().inflate(R.layout.item_select_server, parent, false);
            return new ViewHolder(itemLayout);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            String name;
            // Both branches set text, colour and tick visibility, because a recycled holder may
            // still carry the other branch's look. The current row gets a suffix, orange text and
            // a visible tick.
            if(position == mSelectPosition){
                name = getString(mList.get(position).getName())+getString(R.string.str_select_server_current);
                holder.mTVName.setText(name);
                holder.mTVName.setTextColor(Color.parseColor("#FFAA00"));
                holder.mIVSelect.setVisibility(View.VISIBLE);
            }else{
                // Passes the resource id itself, so TextView loads the string.
                holder.mTVName.setText(mList.get(position).getName());
                holder.mTVName.setTextColor(Color.parseColor("#111111"));
                holder.mIVSelect.setVisibility(View.GONE);
            }
            holder.mTVHint.setText(mList.get(position).getHint());
            // A new listener is attached on each bind and reports the position this row was bound
            // with; taps are dropped until setListener has supplied mOnClickListener.
            holder.itemView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void doOnClick(final View v) {
                    if(mOnClickListener != null) {
                        mOnClickListener.onClick(position);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            TextView mTVName;

            TextView mTVHint;

            ImageView mIVSelect;

            ViewHolder(final View itemView) {
                super(itemView);
                mTVName = (TextView) itemView.findViewById(R.id.tv_name);
                mTVHint = (TextView) itemView.findViewById(R.id.tv_hint);
                mIVSelect = (ImageView) itemView.findViewById(R.id.iv_select);
            }
        }

        private OnClickListener mOnClickListener;

        private void setOnClickListener(OnClickListener l) {
            mOnClickListener = l;
        }
    }

    /**
     * Lets the adapter report a tapped row index back to the activity without knowing what the
     * activity does with it.
     */
    private interface OnClickListener {
        void onClick(int position);
    }


}
