/*
 * Lists the current family's linkage rules and lets the user open, add or delete them. A
 * pull-to-refresh runs QueryLinkageTask, which replaces mLinkageList with the rules whose source
 * is empty or APP. onResume and becoming visible both request that refresh. A tap opens the rule
 * in AddLinkageByAttrActivity and the footer starts LinkageTeriggerSelectActivity to add one. A
 * long press asks for confirmation, then DeleteLinkageTask removes the rule on the server and
 * afterwards from the list.
 */
package cn.com.broadlink.econtrol.plus.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.linkage.AddLinkageByAttrActivity;
import cn.com.broadlink.econtrol.plus.activity.linkage.LinkageTeriggerSelectActivity;
import cn.com.broadlink.econtrol.plus.adapter.linkage.LinkageAdapter;
import cn.com.broadlink.econtrol.plus.http.data.BaseResult;
import cn.com.broadlink.econtrol.plus.http.data.linkage.LinkageInfo;
import cn.com.broadlink.econtrol.plus.http.data.linkage.QueryLinkageListResult;
import cn.com.broadlink.econtrol.plus.mvp.model.BLLinkageModel;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLLinkagePrensenter;
import cn.com.broadlink.econtrol.plus.pull.PtrClassicFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrDefaultHandler;
import cn.com.broadlink.econtrol.plus.pull.PtrFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrHandler;
import cn.com.broadlink.econtrol.plus.view.BLAlert;
import cn.com.broadlink.econtrol.plus.view.BLDialogOnClickListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;

public class LinkageFragment extends BaseFragment {

    private ListView mLinkageListView;

    private LinkageAdapter mLinkageAdapter;

    /**
     * Backing list shared with the adapter; it is changed in place and followed by
     * notifyDataSetChanged, so it must remain the same instance.
     */
    private List<LinkageInfo> mLinkageList = new ArrayList<LinkageInfo>();

    private BLLinkageModel mLinkageModel;

    public PtrClassicFrameLayout mBLPullToRefreshView;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View linkageTable = inflater.inflate(R.layout.linkage_layout, container, false);
        mLinkageModel = new BLLinkagePrensenter(getActivity());
        findView(linkageTable);
        setListener();

        // The footer is added before setAdapter, which ListView requires on older Android
        // versions.
        addListViewFooterView();
        mLinkageAdapter = new LinkageAdapter(getActivity(), getHelper(), mLinkageList);
        mLinkageListView.setAdapter(mLinkageAdapter);

        return linkageTable;
    }

    private void findView(View view) {
        mLinkageListView = (ListView)view.findViewById(R.id.linkage_listview);
        mBLPullToRefreshView = (PtrClassicFrameLayout)view.findViewById(R.id.pull_refresh_view);
    }

    private void addListViewFooterView() {
        View addLinkageView = getActivity().getLayoutInflater().inflate(R.layout.linkage_add_layout, null);

        mLinkageListView.addFooterView(addLinkageView);

        addLinkageView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                Intent i = new Intent();
                i.setClass(getActivity(), LinkageTeriggerSelectActivity.class);
                startActivity(i);
            }
        });
    }

    private void setListener() {

        mBLPullToRefreshView.setLastUpdateTimeRelateObject(this);
        mBLPullToRefreshView.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-down is allowed only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, mLinkageListView, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Both tasks run on the application's shared FULL_TASK_EXECUTOR.
                new QueryLinkageTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, new Void[0]);
            }
        });

        mLinkageListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions map directly into mLinkageList because the list has no header views.
                LinkageInfo linkageInfo = mLinkageList.get(position);
                showDeleteLinkageAlert(linkageInfo);

                return true;
            }
        });

        mLinkageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LinkageInfo linkageInfo = mLinkageList.get(position);
                toEditLinkage(linkageInfo);
            }
        });
    }

    private void toEditLinkage(LinkageInfo linkageInfo) {

        Intent intent = null;
        // Rule types 0, 1 and 2 all open the same editor; any other type leaves intent null and
        // nothing happens.
        if (linkageInfo.getRuletype() == 1) {
            intent = new Intent(getActivity(), AddLinkageByAttrActivity.class);
        } else if (linkageInfo.getRuletype() == 2) {
            intent = new Intent(getActivity(), AddLinkageByAttrActivity.class);
        } else if (linkageInfo.getRuletype() == 0) {
            intent = new Intent(getActivity(), AddLinkageByAttrActivity.class);
        }

        if (intent != null) {
            intent.putExtra("INTENT_OBJECT", linkageInfo);
            startActivity(intent);
        }
    }

    private void showDeleteLinkageAlert(final LinkageInfo linkageInfo) {
        BLAlert.showDilog(getActivity(), this.getString(R.string.str_common_hint),
                this.getString(R.string.delete_hint), this.getString(R.string.str_common_sure),
                this.getString(R.string.str_common_cancel), new BLDialogOnClickListener() {

                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        // The delete request starts only after the user confirms the dialog.
                        new DeleteLinkageTask().executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR, linkageInfo);
                    }
                });
    }

    private class QueryLinkageTask extends AsyncTask<Void, Void, QueryLinkageListResult> {

        @Override
        protected QueryLinkageListResult doInBackground(Void... voids) {
            // Depends on HomePageActivity.mBlFamilyInfo being set when the refresh runs.
            return mLinkageModel.queryLinkageList(HomePageActivity.mBlFamilyInfo.getFamilyId());
        }

        @Override
        protected void onPostExecute(QueryLinkageListResult result) {
            super.onPostExecute(result);
            
            // Called first, so the pull header always closes, even when the query fails and the
            // list stays as it was.
            mBLPullToRefreshView.refreshComplete();
            
            if (result != null && result.isSuccess()) {
                mLinkageList.clear();
                if (result.getLinkages() != null) {
                    List<LinkageInfo> phoneList = new ArrayList<LinkageInfo>();
                    for (LinkageInfo info : result.getLinkages()) {
                        // Keeps rules with no source or with source APP; rules from any other
                        // source are left out of the list.
                        if(TextUtils.isEmpty(info.getSource()) || info.getSource().equals("APP")) {
                            phoneList.add(info);
                        }
                    }
                    mLinkageList.addAll(phoneList);
                }
                mLinkageAdapter.notifyDataSetChanged();
            }
        }
    }

    private class DeleteLinkageTask extends AsyncTask<LinkageInfo, Void, BaseResult> {

        LinkageInfo linkageInfo;
        
        BLProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = BLProgressDialog.createDialog(getActivity(), null);
            progressDialog.show();
        }

        @Override
        protected BaseResult doInBackground(LinkageInfo... parms) {
            // Kept so onPostExecute can remove this same object from the list after a successful
            // delete.
            linkageInfo = parms[0];
            return mLinkageModel.deleteLinkage(linkageInfo.getRuleid(), HomePageActivity.mBlFamilyInfo.getFamilyId());
        }

        @Override
        protected void onPostExecute(BaseResult result) {
            super.onPostExecute(result);
            // Skips all UI work once the fragment is no longer attached to an activity.
            if(getActivity() == null) {
                return;
            }
            progressDialog.dismiss();
            if (result != null && result.isSuccess()) {
                mLinkageList.remove(linkageInfo);
                mLinkageAdapter.notifyDataSetChanged();
            }
        }
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Refreshes each time the fragment is shown again, not when it is hidden.
        if(!hidden) {
            mBLPullToRefreshView.setRefreshing();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        mBLPullToRefreshView.setRefreshing();
    }
}
