/*
 * Shows the alarm messages of one camera for a single day in a list, with pull-down refresh,
 * load-more paging and a date picker. onCreate reads the camera and device from the intent, builds
 * the day range and the adapter, and wires the listeners. Every reload then goes through
 * getAlarmMessageList, which either runs a GetAlarmMessageTask or puts the pull layout into its
 * refreshing state. The task fetches a page of 10 alarms off the main thread, then on the main
 * thread merges them into the shared mMessageList and switches between the list, empty and error
 * views.
 */
package cn.com.broadlink.econtrol.plus.activity.camera;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.adapter.MessageListAdapter;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.camera.CameraAccessTokenHelper;
import cn.com.broadlink.econtrol.plus.data.BLCameraInfo;
import cn.com.broadlink.econtrol.plus.pull.PtrClassicFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrDefaultHandler;
import cn.com.broadlink.econtrol.plus.pull.PtrFrameLayout;
import cn.com.broadlink.econtrol.plus.pull.PtrHandler;
import cn.com.broadlink.econtrol.plus.pull.loadmore.LoadMoreContainer;
import cn.com.broadlink.econtrol.plus.pull.loadmore.LoadMoreHandler;
import cn.com.broadlink.econtrol.plus.pull.loadmore.LoadMoreListViewContainer;
import cn.com.broadlink.econtrol.plus.view.BLDatePickerAlert;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import com.videogo.exception.BaseException;
import com.videogo.openapi.EZOpenSDK;
import com.videogo.openapi.bean.EZAlarmInfo;
import com.videogo.openapi.bean.EZCameraInfo;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.util.ConnectionDetector;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class IPCMessageActivity extends TitleActivity{
	private ListView mMessageListView = null;
	private PtrClassicFrameLayout mPullToRefreshScrollView = null;
	private LoadMoreListViewContainer mLoadMoreListViewContainer = null;
	private MessageListAdapter mAdapter = null;
	/**
	 * Backing list shared with mAdapter; the task clears or appends to it and then notifies the
	 * adapter.
	 */
	private List<EZAlarmInfo> mMessageList = null;
	private EZCameraInfo mCameraInfo = null;
	private EZDeviceInfo mDeviceInfo = null;
	/**
	 * Inclusive bounds of the day whose alarms are fetched; replaced together by
	 * setStartAndEndTime.
	 */
	private Calendar mStartTime = null;
	private Calendar mEndTime = null;
	private EZOpenSDK mEZOpenSDK = null;
	
	/**
	 * Last date chosen in the picker, used to preselect it next time; selectMonth is one-based,
	 * since it is shifted by one before it reaches Calendar.
	 */
	private int selectYear;
	private int selectMonth;
	private int selectDay;
	
	private ViewGroup mNoMessageLayout = null;
	private ViewGroup mRefreshLayout = null;
	private ViewGroup mRefreshButton = null;
	private TextView mRefreshTipView = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ipc_message_layout);
		setBackWhiteVisible();
		setTitle(R.string.message);
		setSwipeBackEnable(false);
		// Seeds the picker with today's date.
		selectYear = BLCommonUtils.getYearByMill(System.currentTimeMillis());
		selectMonth = BLCommonUtils.getMonthByMill(System.currentTimeMillis());
		selectDay = BLCommonUtils.getDayByMill(System.currentTimeMillis());

		findViews();
		initData();
		initViews();
		setListner();
	}

	private void findViews() {
		mMessageListView = (ListView) findViewById(R.id.message_list);
		mPullToRefreshScrollView = (PtrClassicFrameLayout) findViewById(R.id.pull_refresh_scrollview);
		mLoadMoreListViewContainer = (LoadMoreListViewContainer) findViewById(R.id.load_more_list_view_container);
		mNoMessageLayout = (ViewGroup) findViewById(R.id.no_message_layout);
		mRefreshLayout = (ViewGroup) findViewById(R.id.refresh_layout);
		mRefreshButton = (ViewGroup) findViewById(R.id.refresh_button);
		mRefreshTipView = (TextView) findViewById(R.id.refresh_tip);
	}
	
	private void initData() {
		mStartTime = Calendar.getInstance();
    	mStartTime.set(Calendar.AM_PM, Calendar.AM);
    	// Start of today at 00:00:00 and, below, its end at 23:59:59, so the first load covers the
    	// current day.
    	mStartTime.set(mStartTime.get(Calendar.YEAR), mStartTime.get(Calendar.MONTH), mStartTime.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		mEndTime = Calendar.getInstance();
    	mEndTime.set(Calendar.AM_PM, Calendar.AM);
    	mEndTime.set(mEndTime.get(Calendar.YEAR), mEndTime.get(Calendar.MONTH), mEndTime.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
		mEZOpenSDK = EZOpenSDK.getInstance();
		mMessageList = new ArrayList<EZAlarmInfo>();
		
		Intent intent = getIntent();
		mCameraInfo = (EZCameraInfo) intent.getParcelableExtra("com.videogo.EXTRA_CAMERA_INFO");
		mDeviceInfo = (EZDeviceInfo) intent.getParcelableExtra("INTENT_DEVICE");
		
		// The adapter is created only when camera info arrived; without it the task returns null
		// before it touches the adapter.
		if(mCameraInfo != null) {
			mAdapter = new MessageListAdapter(this, mMessageList, mCameraInfo.getDeviceSerial());
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads the first page each time the screen comes to the foreground, including after
		// returning from playback.
		getAlarmMessageList(true, true);
	}

	private void initViews() {
		mMessageListView.setAdapter(mAdapter);
	}

	private void setListner() {
		setRightButtonOnClickListener(R.drawable.more_blue, new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				BLDatePickerAlert.showAlert(IPCMessageActivity.this, selectYear, selectMonth, selectDay,
						new BLDatePickerAlert.OnSelectListener() {
							@Override
							public void onSure(int year, int month, int day) {
								selectYear = year;
								selectMonth = month;
								selectDay = day;
								// Calendar months are zero-based, so picker month 3 becomes index
								// 2, March.
								setStartAndEndTime(selectYear, selectMonth-1, selectDay);
								// Goes through the pull layout instead of starting the task
								// directly, so the refresh header is shown.
								getAlarmMessageList(false, true);
							}
						});
			}
		});

		
		View.OnClickListener refreshClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch(v.getId()) {
				case R.id.no_message_layout:
				case R.id.refresh_button:
					refreshButtonClicked();
					break;
				}
			}
		};
		
		mRefreshButton.setOnClickListener(refreshClickListener);
		mNoMessageLayout.setOnClickListener(refreshClickListener);
		
		if(mAdapter != null) mAdapter.setOnClickListener(new MessageListAdapter.OnClickListener() {
			@Override
			public void onItemClick(final BaseAdapter adapter, View v, int position) {
				
			}
			@Override
			public void onImageClick(final BaseAdapter adapter, View v, int position) {
				
			}
			@Override
			public void onPlayButtonClick(final BaseAdapter adapter, View v, int position) {
				Intent intent = new Intent(IPCMessageActivity.this, IPCRealPlayActivity.class);
				intent.putExtra("INTENT_DEVICE", mDeviceInfo);
				intent.putExtra("com.videogo.EXTRA_CAMERA_INFO", mCameraInfo);
				startActivity(intent);
			}
			@Override
			public void onVideoButtonClick(final BaseAdapter adapter, View v, int position) {
				// The tapped alarm's start time is passed along to the playback screen.
				EZAlarmInfo item = (EZAlarmInfo) adapter.getItem(position);
				Intent intent = new Intent(IPCMessageActivity.this, IPCRemotePlayBackActivity.class);
				intent.putExtra("com.videogo.EXTRA_CAMERA_INFO", mCameraInfo);
				intent.putExtra("INTENT_DEVICE", mDeviceInfo);
				intent.putExtra("com.videogo.EXTRA_ALARM_TIME", item.getAlarmStartTime());
				startActivity(intent);
			}
		});
		mPullToRefreshScrollView.setLastUpdateTimeRelateObject(this);
		mPullToRefreshScrollView.setPtrHandler(new PtrHandler() {

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				getAlarmMessageList(true, true);
			}
			
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Pull-down is allowed only when the list is scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, mMessageListView, header);
			}
		});
		mLoadMoreListViewContainer.setLoadMoreHandler(new LoadMoreHandler() {
			@Override
			public void onLoadMore(LoadMoreContainer loadMoreContainer) {
				// Load-more fetches the next page and appends it instead of replacing the list.
				getAlarmMessageList(true, false);
			}
		});
	}
	
	private void refreshButtonClicked() {
		// Hides the empty and error views before the new load decides which one to show again.
		mNoMessageLayout.setVisibility(View.GONE);
		mRefreshLayout.setVisibility(View.GONE);
		getAlarmMessageList(false, true);
	}
	
	/**
	 * With loading true the fetch starts at once, and headerOrFooter chooses page 0 with
	 * replacement (true) or the next page with appending (false). With loading false it only puts
	 * the pull layout into refreshing, whose onRefreshBegin then runs a page-0 reload.
	 */
	private void getAlarmMessageList(boolean loading, boolean headerOrFooter) {
		if(loading) {
			new GetAlarmMessageTask(headerOrFooter).execute();
		} else {
			mPullToRefreshScrollView.setRefreshing();
		}
	}

	/**
	 * One fetch per instance; the error code recorded in the background is read on the main thread
	 * in onPostExecute.
	 */
	private class GetAlarmMessageTask extends AsyncTask<Void, Void, List<EZAlarmInfo>> {

		/**
		 * True for a replacing reload from page 0, false for an appended page; it also chooses
		 * between inline and toast error display.
		 */
		private boolean mHeaderOrFooter;
		private int mErrorCode;
		
		public GetAlarmMessageTask(boolean headerOrFooter) {
			super();
			mErrorCode = 0;
			mHeaderOrFooter = headerOrFooter;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<EZAlarmInfo> doInBackground(Void... params) {
			// Without a camera nothing is fetched and no error is set, so onPostExecute ends up
			// showing the empty view.
			if(mCameraInfo==null){
				return null;
			}
			if(!ConnectionDetector.isNetworkAvailable(IPCMessageActivity.this)) {
				// This is the code that onError maps to the network-failure text.
				mErrorCode = 120006;
				return null;
			}
			try {
				// The page index is the item count divided by 10, rounded up: 0 items give page 0,
				// 10 give page 1, 20 give page 2.
				int page = mHeaderOrFooter ? 0 : (mAdapter.getCount()+9)/10;
				return mEZOpenSDK.getAlarmList(mCameraInfo.getDeviceSerial(), page, 10, mStartTime, mEndTime);
			} catch (final BaseException e) {
				mErrorCode = e.getErrorCode();
				return null;
			}
		}
		
		@Override
		protected void onPostExecute(List<EZAlarmInfo> result) {
			super.onPostExecute(result);
			// Stops the pull header's refresh whatever the outcome.
			mPullToRefreshScrollView.refreshComplete();
			if(result != null) {
				// A page-0 reload replaces the list; a load-more appends to it.
				if(mHeaderOrFooter) {
					mMessageList.clear();
				} 
				mMessageList.addAll(result);
				mAdapter.notifyDataSetChanged();
			} 
			// On error the existing rows stay, and onError decides how the message is shown.
			if(mErrorCode!=0) {
				onError(mErrorCode);
			} else {
				if(mMessageList.size()==0){
					mNoMessageLayout.setVisibility(View.VISIBLE);
					mRefreshLayout.setVisibility(View.GONE);
				}else{
					mNoMessageLayout.setVisibility(View.GONE);
					mRefreshLayout.setVisibility(View.GONE);
				}
			}
			// The second argument is true when the fetch failed or returned a full page of 10, and
			// false for a short page such as 7 items.
			mLoadMoreListViewContainer.loadMoreFinish(false, result == null || result.size() >= 10);
		}

		/**
		 * Maps the error code either to a new login or to one of the message strings; an unlisted
		 * code shows the generic text with the number appended, for example " (150001)".
		 */
		protected void onError(int errorCode) {
			switch (errorCode) {
			case 110001:
			case 110002:
			case 110003:
			case 120004:
				// log in to the camera service again
				CameraAccessTokenHelper.getInstance().loginCamera(IPCMessageActivity.this);
				break;
			case 120006:
				showError(getText(R.string.message_refresh_fail_network_exception));
				break;
			case 150000:
				showError(getText(R.string.message_refresh_fail_server_exception));
				break;
			default:
				showError(getText(R.string.get_message_fail_service_exception) + " ("+errorCode+")");
				break;
			}
		}
		
		/**
		 * Errors from a page-0 reload appear in the inline refresh panel; errors from load-more
		 * are only toasted, so the loaded rows stay visible.
		 */
		private void showError(CharSequence error) {
				if(mHeaderOrFooter) {
					mRefreshTipView.setText(error);
					mRefreshLayout.setVisibility(View.VISIBLE);
				} else {
					BLCommonUtils.toastShow(IPCMessageActivity.this, error.toString());
				}
		}
	}
	
	
	/**
	 * Expects a zero-based Calendar month and builds a new inclusive day range from 00:00:00 to
	 * 23:59:59.
	 */
	private void setStartAndEndTime(int year,int month,int day){
		mStartTime = Calendar.getInstance();
    	mStartTime.set(Calendar.AM_PM, Calendar.AM);
    	mStartTime.set(year, month, day, 0, 0, 0);
		mEndTime = Calendar.getInstance();
    	mEndTime.set(Calendar.AM_PM, Calendar.AM);
    	mEndTime.set(year, month, day, 23, 59, 59);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Resets the static BLCameraInfo.toType when this screen is destroyed.
		BLCameraInfo.toType = null;
	}
}
