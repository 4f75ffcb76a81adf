/*
 * Shows the authorities of the current family as a pull-to-refresh list and opens an editor for
 * the row that is tapped. Creating the view starts a refresh. Each refresh runs a new
 * QueryAuthorityListTask on the application executor. The task fetches a timestamp and key,
 * encrypts and signs an empty JSON body, and posts it to the authority-list URL. On success
 * onPostExecute refills mAuthorityList in place and notifies the adapter that wraps that same
 * list; a null or failed response keeps the old rows.
 */
package cn.com.broadlink.econtrol.plus.activity.authorize;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.AuthQueryAuthorityListResult;
import cn.com.broadlink.econtrol.plus.http.data.AuthorityInfo;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.pull.PtrClassicFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrDefaultHandler;
import cn.com.broadlink.econtrol.plus.pull.PtrFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrHandler;

import java.util.ArrayList;
import java.util.List;

public class AuthorityListFragment extends BaseFragment {

    private ListView                   mAuthorityListView;
    
    private AuthorityAdapter           mAuthorityAdapter;
    
    /**
     * The adapter holds this same list object, so it is only cleared and refilled, never replaced;
     * a new list would leave the adapter showing the old one.
     */
    private List<AuthorityInfo>        mAuthorityList           = new ArrayList<AuthorityInfo>();
    
    private PtrClassicFrameLayout      mPullRefeshLayout;
    
    /**
     * The cast holds only while the fragment is hosted by AuthCenterActivity; the task and the
     * click handler read familyId from it.
     */
    private AuthCenterActivity          mActivity;
    
    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.authority_list_layout, container,false);
        mActivity = (AuthCenterActivity)getActivity();
        findViews(view);
        setListener();
        mAuthorityAdapter = new AuthorityAdapter(getActivity(), mAuthorityList);
        mAuthorityListView.setAdapter(mAuthorityAdapter);
        // Called only after the handler and the adapter are in place, because the refresh starts
        // the query task whose result the adapter displays.
        mPullRefeshLayout.setRefreshing();
        return view;
    }
    
    private void findViews(View view) {
    	mAuthorityListView = (ListView) view.findViewById(R.id.authority_listview);
    	mPullRefeshLayout = (PtrClassicFrameLayout) view.findViewById(R.id.pull_refresh_view);
    }
    
    private void setListener() {
    	 mPullRefeshLayout.setLastUpdateTimeRelateObject(this);
         mPullRefeshLayout.setPtrHandler(new PtrHandler() {
             @Override
             public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                 // Pull-to-refresh is only allowed when the list cannot scroll further up.
                 return PtrDefaultHandler.checkContentCanBePulledDown(frame, mAuthorityListView, header);
             }

             @Override
             public void onRefreshBegin(PtrFrameLayout frame) {
                 QueryAuthorityListTask task = new QueryAuthorityListTask();
                 // A new task is made on each refresh, because an AsyncTask instance can run only
                 // once.
                 task.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
             }
         });
         
         mAuthorityListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				Intent intent = new Intent();
				// The tapped row's bizcode and name go to EditAuthDevicesActivity as the action
				// and name extras, together with the family id.
				intent.putExtra("INTENT_ACTION", mAuthorityList.get(position).getBizcode());
				intent.putExtra("INTENT_NAME", mAuthorityList.get(position).getAuthname());
				intent.putExtra("INTENT_FAMILY_ID", mActivity.familyId);
				intent.setClass(getActivity(), EditAuthDevicesActivity.class);
				startActivity(intent);
			}
		});
    }
    
    private class AuthorityAdapter extends ArrayAdapter<AuthorityInfo> {
    	
    	private LayoutInflater mInflater;
    	
    	public AuthorityAdapter(Context context, List<AuthorityInfo> objects) {
			super(context, 0, objects);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			View view;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				view = mInflater.inflate(R.layout.authority_list_item_layout, null);
				viewHolder.authNameView = (TextView) view.findViewById(R.id.authority_name);
				view.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder) convertView.getTag();
				view = convertView;
			}
			// A null or empty name shows blank text, so a recycled row does not keep the previous
			// item's name.
			if (!TextUtils.isEmpty(getItem(position).getAuthname())) {
			viewHolder.authNameView.setText(getItem(position).getAuthname());
			} else {
			viewHolder.authNameView.setText("");
			}
			return view;
		}
    	
    	private class ViewHolder{
    		TextView authNameView;
    	}
    	
    }

    private class QueryAuthorityListTask extends AsyncTask<Void, Void, AuthQueryAuthorityListResult>{

		@Override
		protected AuthQueryAuthorityListResult doInBackground(Void... paramArrayOfParams) {
			AuthQueryAuthorityListResult authorityListResult = null;
			// If the timestamp result is null or its error is not 0, no request is sent; the task
			// returns null and onPostExecute leaves the list as it is.
			RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(getActivity());
			if (requestTimestampResult != null && requestTimestampResult.getError() == 0) {
				String tcpGpKey = requestTimestampResult.getKey();
				String timeStamp = requestTimestampResult.getTimestamp();
				String params = "{}";
				// The body is the empty JSON object, encrypted with the key returned alongside the
				// timestamp.
				byte[] datas = BLEncryptUtils.aesNoPadding(tcpGpKey, params);
				// The signature is the MD5 of body + sign-key string + timestamp + user id; the
				// body string signed here must be the same one that was encrypted.
				UserHeadParam userHeadParam = new UserHeadParam(timeStamp, BLEncryptUtils.MD5String(
						params + "YOUR_HTTP_SIGN_KEY" + timeStamp + AppContents.getUserInfo().getUserId()));
				userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
				userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
				userHeadParam.setFamilyid(mActivity.familyId);
				BLHttpPostAccessor accessor = new BLHttpPostAccessor(getActivity());
				authorityListResult = accessor.execute(BLApiUrls.Family.AUTH_LIST(), userHeadParam, datas, AuthQueryAuthorityListResult.class);
			}
			return authorityListResult;
		}

		@Override
		protected void onPostExecute(AuthQueryAuthorityListResult result) {
			super.onPostExecute(result);
			// The refresh indicator is stopped first, whatever the outcome.
			mPullRefeshLayout.refreshComplete();
			// Only a successful response with a non-null list replaces the rows; an empty list
			// clears them.
			if (result != null && result.succeed() && result.getResult() != null) {
				mAuthorityList.clear();
				mAuthorityList.addAll(result.getResult());
				mAuthorityAdapter.notifyDataSetChanged();
			}
		}
    	
    }
}
