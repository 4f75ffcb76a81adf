/*
 * Shows the devices of the current family that have authorizations, each with a count of its
 * authorities, and opens an editor for the device that is tapped. Each onResume starts a refresh.
 * QueryAuthDevListTask posts a signed, encrypted empty body to fetch the ids of authorized
 * devices. Its onPostExecute starts QueryDevAuthListTask for those ids and maps each id to a local
 * module record through BLModuleInfoDao, dropping ids that have no record. QueryDevAuthListTask
 * fetches each device's authority list one request at a time and then merges the results into
 * mDevAuthListResultHashMap, keyed by did, which the adapter and the click handler read. The two
 * tasks finish independently, so rows can appear without counts first and be redrawn once the
 * per-device results arrive.
 */
package cn.com.broadlink.econtrol.plus.activity.authorize;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.EControlApplication;
import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.BLImageLoaderUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.db.dao.BLModuleInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.fragment.BaseFragment;
import cn.com.broadlink.econtrol.plus.http.BLHttpPostAccessor;
import cn.com.broadlink.econtrol.plus.http.data.AuthQueryAuthorizedDevListResult;
import cn.com.broadlink.econtrol.plus.http.data.AuthQueryDevAuthListResult;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.RequestTimestampResult;
import cn.com.broadlink.econtrol.plus.http.data.UserHeadParam;
import cn.com.broadlink.econtrol.plus.mvp.presenter.BLFamilyTimestampPresenter;
import cn.com.broadlink.econtrol.plus.pull.PtrClassicFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrDefaultHandler;
import cn.com.broadlink.econtrol.plus.pull.PtrFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrHandler;

import com.alibaba.fastjson.JSONObject;
import com.broadlink.lib.imageloader.core.assist.FailReason;
import com.broadlink.lib.imageloader.core.listener.SimpleImageLoadingListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AuthorizedDeviceListFragment extends BaseFragment{

	private ListView mAuthDevListView;
	
	/**
	 * The adapter's backing list; it is cleared and refilled in place so the adapter keeps seeing
	 * the same object.
	 */
	private List<BLModuleInfo> mAuthorizedDevList = new ArrayList<BLModuleInfo>();
	
	private DevModuleAdapter mDevModuleAdapter;
	
	private TextView mHintView ;
	
	private PtrClassicFrameLayout mPullRefeshLayout;
	
	private AuthCenterActivity mActivity;
	
	/**
	 * Maps a did to that device's authority-list response. Entries are merged and never removed,
	 * so a count survives later refreshes until it is overwritten. The map is written only in
	 * onPostExecute on the UI thread.
	 */
	private HashMap<String, AuthQueryDevAuthListResult> mDevAuthListResultHashMap = new HashMap<String, AuthQueryDevAuthListResult>();
	
	@Override
	public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dev_auth_list_layout, container,false);
		mActivity = (AuthCenterActivity)getActivity();
		findViews(view);
		setListener();
		mDevModuleAdapter = new DevModuleAdapter(getActivity(), mAuthorizedDevList);
		mAuthDevListView.setAdapter(mDevModuleAdapter);
		return view;
	}

	private void findViews(View view){
		mHintView = (TextView) view.findViewById(R.id.device_auth_view);
		mAuthDevListView = (ListView) view.findViewById(R.id.auth_listview);
		mPullRefeshLayout = (PtrClassicFrameLayout) view.findViewById(R.id.pull_refresh_view);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the onResume that AuthCenterActivity calls by hand when
		// this tab is chosen again.
		mPullRefeshLayout.setRefreshing();
	}
	
	private void setListener() {
		mPullRefeshLayout.setLastUpdateTimeRelateObject(this);
		mPullRefeshLayout.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, mAuthDevListView, header);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				QueryAuthDevListTask task = new QueryAuthDevListTask();
				task.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
			}
		});
		
		mAuthDevListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				intent.putExtra("INTENT_MODULE", mAuthorizedDevList.get(position));
				// The extra is null while no response is stored for this did, for example before
				// QueryDevAuthListTask has finished; otherwise it is that response's result list.
				intent.putExtra("INTENT_ARRAY", mDevAuthListResultHashMap.get(mAuthorizedDevList.get(position).getDid())==null?null:mDevAuthListResultHashMap.get(mAuthorizedDevList.get(position).getDid()).getResult());
				intent.putExtra("INTENT_FAMILY_ID", mActivity.familyId);
				intent.setClass(getActivity(), EditDeviceAuthoritiesActivity.class);
				startActivity(intent);
			}
		});
    }
	
	private class DevModuleAdapter extends ArrayAdapter<BLModuleInfo>{

		private LayoutInflater mInflater;

		private BLImageLoaderUtils mImageLoaderUtils; 
		
		public DevModuleAdapter(Context context, List<BLModuleInfo> objects) {
			super(context, 0, objects);
			mInflater = LayoutInflater.from(context);
			mImageLoaderUtils = BLImageLoaderUtils.getInstence(context);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder viewHolder;
			View view;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				view = mInflater.inflate(R.layout.auth_device_list_item_layout, null);
				viewHolder.devIconView = (ImageView) view.findViewById(R.id.device_icon);
				viewHolder.devNameView = (TextView) view.findViewById(R.id.device_name);
				viewHolder.authCountView = (TextView) view.findViewById(R.id.auth_count_view);
				view.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder) convertView.getTag();
				view = convertView;
			}
			
			if (getItem(position) != null) {
				String devName = getItem(position).getName();
				viewHolder.devNameView.setText(devName);
				// The count is shown only when the map holds a non-null response with a non-null
				// list for this did. For example, a list of 3 entries passes "3" into
				// str_format_auth_size. Otherwise the text is cleared so a recycled row does not
				// show a stale count.
				if (mDevAuthListResultHashMap.get(getItem(position).getDid()) != null 
						&& mDevAuthListResultHashMap.get(getItem(position).getDid()).getResult() != null ) {
					viewHolder.authCountView.setText(String.format(getString(R.string.str_format_auth_size), mDevAuthListResultHashMap.get(getItem(position).getDid()).getResult().size()+""));
				}else {
					viewHolder.authCountView.setText("");
				}
	            // If the icon fails to load, the default module icon is shown instead.
	            mImageLoaderUtils.displayImage(getItem(position).getIconPath(), viewHolder.devIconView, new SimpleImageLoadingListener(){
	                @Override
	                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	                    super.onLoadingFailed(imageUri, view, failReason);
	                    ((ImageView) view).setImageResource(R.drawable.default_module_icon);
	                }
	            });
			}
			
			return view;
		}
		
		private class ViewHolder{
			ImageView devIconView;
			TextView devNameView;
			TextView authCountView;
		}
		
	}
	
	private class QueryAuthDevListTask extends AsyncTask<Void, Void, AuthQueryAuthorizedDevListResult>{

		@Override
		protected AuthQueryAuthorizedDevListResult doInBackground(Void... paramArrayOfParams) {

			AuthQueryAuthorizedDevListResult result = null;
			RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(getActivity());
			// A missing timestamp or a non-zero error skips the request and the task returns null,
			// so onPostExecute changes nothing except stopping the indicator.
			if (requestTimestampResult != null && requestTimestampResult.getError() == 0) {
				String tcpGpKey = requestTimestampResult.getKey();
				String timeStamp = requestTimestampResult.getTimestamp();
				String params = "{}";
				byte[] datas = BLEncryptUtils.aesNoPadding(tcpGpKey, params);
				// The signature is the MD5 of body + sign-key string + timestamp + user id, over
				// the same "{}" that was encrypted.
				UserHeadParam userHeadParam = new UserHeadParam(timeStamp, BLEncryptUtils.MD5String(
						params + "YOUR_HTTP_SIGN_KEY" + timeStamp + AppContents.getUserInfo().getUserId()));
				userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
				userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
				userHeadParam.setFamilyid(mActivity.familyId);
				BLHttpPostAccessor accessor = new BLHttpPostAccessor(getActivity());
				result = accessor.execute(BLApiUrls.Family.GET_AUTHORIZED_DEV_LIST(), userHeadParam, datas, AuthQueryAuthorizedDevListResult.class);
			}
			return result;
		}

		@Override
		protected void onPostExecute(AuthQueryAuthorizedDevListResult result) {
			super.onPostExecute(result);
			mPullRefeshLayout.refreshComplete();
			if (result != null && result.succeed() && result.getResult() != null) {
				try {
					// The per-device query starts only for a non-empty id list and costs one
					// request per id. It runs alongside the local lookup below.
					if (!result.getResult().isEmpty()) {
						QueryDevAuthListTask task = new QueryDevAuthListTask(result.getResult());
						task.executeOnExecutor(EControlApplication.FULL_TASK_EXECUTOR);
					}
					List<BLModuleInfo> moduleInfos = new ArrayList<BLModuleInfo>();
					BLModuleInfoDao moduleInfoDao = new BLModuleInfoDao(getHelper());
					for (int i = 0; i< result.getResult().size(); i++) {
						// Ids with no local module record are skipped, so the list shown can be
						// shorter than the server's id list.
						BLModuleInfo moduleInfo = moduleInfoDao.queryModuleInfoByDeviceId(result.getResult().get(i),null);
						if (moduleInfo != null) {
							moduleInfos.add(moduleInfo);
						}
					}
					mAuthorizedDevList.clear();
					mAuthorizedDevList.addAll(moduleInfos);
					mDevModuleAdapter.notifyDataSetChanged();
					// The hint view is hidden when no device matched and shown otherwise.
					if (mAuthorizedDevList.isEmpty()) {
						mHintView.setVisibility(View.GONE);
					}else {
						mHintView.setVisibility(View.VISIBLE);
					}
					
				} catch (SQLException e) {
					// On a database error the list and the hint stay as they were, while the
					// indicator has already stopped and the per-device task may already be
					// running.
					e.printStackTrace();
				}
				
			}
		}
		
	}
	
	private class QueryDevAuthListTask extends AsyncTask<Void, Void, AuthQueryDevAuthListResult>{

		/**
		 * The id list from the server response, iterated on the background thread.
		 */
		private List<String> didList;

		/**
		 * Filled on the background thread and copied into the shared map only in onPostExecute, so
		 * the adapter never reads a map that is being written from another thread.
		 */
		private HashMap<String, AuthQueryDevAuthListResult> mTaskResults = new HashMap<String, AuthQueryDevAuthListResult>();
		/**
		 * 
		 * 查询设备绑定授权信息
		 * @param didList
		 */
		public QueryDevAuthListTask(List<String> didList) {
			super();
			this.didList = didList;
		}

		@Override
		protected AuthQueryDevAuthListResult doInBackground(Void... params) {

			// One timestamp and key are fetched once and reused for every did in the loop.
			RequestTimestampResult requestTimestampResult = BLFamilyTimestampPresenter.getTimestamp(getActivity());
			if (requestTimestampResult != null && requestTimestampResult.getError() == 0) {
				String tcpGpKey = requestTimestampResult.getKey();
				String timeStamp = requestTimestampResult.getTimestamp();
				BLHttpPostAccessor accessor = new BLHttpPostAccessor(getActivity());
				for (String did : didList) {
					JSONObject jsonObject = new JSONObject();
					// The body is {"did": did}; the same string is encrypted and signed.
					jsonObject.put("did", did);
					byte[] datas = BLEncryptUtils.aesNoPadding(tcpGpKey, jsonObject.toString());
					UserHeadParam userHeadParam = new UserHeadParam(timeStamp, BLEncryptUtils.MD5String(
							jsonObject.toString() + "YOUR_HTTP_SIGN_KEY" + timeStamp + AppContents.getUserInfo().getUserId()));
					userHeadParam.setLoginsession(AppContents.getUserInfo().getSession());
					userHeadParam.setUserid(AppContents.getUserInfo().getUserId());
					userHeadParam.setFamilyid(mActivity.familyId);
					AuthQueryDevAuthListResult result = accessor.execute(BLApiUrls.Family.GET_DEV_AUTH_LIST(), userHeadParam, datas, AuthQueryDevAuthListResult.class);
					// A null response is stored as well; after the merge it replaces any earlier
					// entry for that did, and the adapter then shows no count.
					mTaskResults.put(did, result);
				}
			}
			// Returns nothing itself; the results travel to onPostExecute through mTaskResults.
			return null;
		}

		@Override
		protected void onPostExecute(AuthQueryDevAuthListResult result) {
			super.onPostExecute(result);
			// If the timestamp fetch failed, mTaskResults is empty and the map keeps its previous
			// entries.
			mDevAuthListResultHashMap.putAll(mTaskResults);
			mDevModuleAdapter.notifyDataSetChanged();
		}
		
		
	}
}
