/*
 * Shows the MS1 network-radio categories in a grid and refreshes the local station tables from the
 * server. onCreate reads the bound source, bind info, device and id from the launching intent,
 * wires the grid and search view, then starts two tasks. One loads the categories from the
 * database, seeding defaults when the table is empty. The other asks the server for an update time
 * and, on success, chains into a download that replaces the area and station tables. Tapping a
 * category or the search view opens a follow-up activity that carries the same bind source, bind
 * info and id.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.common.BLEncryptUtils;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.common.app.BLSettings;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.data.MS1Constat.NetRadioId;
import cn.com.broadlink.econtrol.plus.db.dao.MS1ChannelAreaInfoDao;
import cn.com.broadlink.econtrol.plus.db.dao.MS1NetRadioClassifyDao;
import cn.com.broadlink.econtrol.plus.db.dao.MS1NetRadioInfoDao;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.db.data.MS1NetRadioClassify;
import cn.com.broadlink.econtrol.plus.http.MS1NetRadioAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.BaseHeadParam;
import cn.com.broadlink.econtrol.plus.http.data.MS1BindSourceResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1NetRadioInfoResult;
import cn.com.broadlink.econtrol.plus.http.data.MS1NetRadioUpdateTimeResult;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MS1NetRadioClassifyActivity extends TitleActivity {
	
    private GridView mNetRadioClassifyView;
	
	private RadioClassifyAdapter mRadioClassifyAdapter;
	
	/**
	 * Backing list of the grid. The adapter is built over this same instance, so refilling it in
	 * place and calling notifyDataSetChanged is how new rows reach the screen.
	 */
	private List<MS1NetRadioClassify> mNetRadioClassifyList = new ArrayList<MS1NetRadioClassify>();
	
	/**
	 * Bind info and device id are not used here beyond being forwarded unchanged to every activity
	 * this screen opens.
	 */
	protected MS1BindSourceResult currentBindInfo;
	
	protected String did;

    private View mSearchView;
    
    private String mBindSourceName;
    
    private String mSourceName;
    
    private BLDeviceInfo mDeviceInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ms1_net_radio_classify_layout);
		
		setBackWhiteVisible();
        setTitle(R.string.source_net);
        
        // The extras must be read before getSoureName runs, because that method reads mDeviceInfo
        // to pick the firmware-specific name array.
        mBindSourceName = getIntent().getStringExtra("INTENT_ACTION");
        currentBindInfo = (MS1BindSourceResult) getIntent().getSerializableExtra("INTENT_DATA");
        mDeviceInfo = (BLDeviceInfo)getIntent().getSerializableExtra("INTENT_DEVICE");
        did = getIntent().getStringExtra("INTENT_ID");
        mSourceName = getSoureName(mBindSourceName);
        
        findView();
        setListener();
        
        // The adapter has to exist before either task starts, since
        // GetRadioClassifyTask.onPostExecute calls notifyDataSetChanged on it.
        mRadioClassifyAdapter = new RadioClassifyAdapter(this, mNetRadioClassifyList);
        mNetRadioClassifyView.setAdapter(mRadioClassifyAdapter);
        
        new GetRadioClassifyTask().execute();
        
        new GetNetRadioUpdateTimeTask().execute();
	}

    private void findView() {
        mSearchView = findViewById(R.id.search_view);
    	mNetRadioClassifyView = (GridView) findViewById(R.id.radio_classify_view);    	
    }
    
    private void setListener() {
        mNetRadioClassifyView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The first two classifications are browsed by area, the rest list stations directly
                if (position < 2) {
                    Intent intent = new Intent();
                    intent.setClass(MS1NetRadioClassifyActivity.this, MS1NetRadioAreaActivity.class);
                    intent.putExtra("INTENT_INDEX", mNetRadioClassifyList.get(position).getClassifyId());
                    intent.putExtra("INTENT_NAME", mNetRadioClassifyList.get(position).getClassifyName());
                    intent.putExtra("INTENT_ACTION", mBindSourceName);
                    intent.putExtra("INTENT_DATA", currentBindInfo);
                    intent.putExtra("INTENT_ID", did);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(MS1NetRadioClassifyActivity.this, MS1NetRadioActivity.class);
                    intent.putExtra("INTENT_INDEX", mNetRadioClassifyList.get(position).getClassifyId());
                    intent.putExtra("INTENT_NAME", mNetRadioClassifyList.get(position).getClassifyName());
                    intent.putExtra("INTENT_ACTION", mBindSourceName);
                    intent.putExtra("INTENT_DATA", currentBindInfo);
                    intent.putExtra("INTENT_ID", did);
                    startActivity(intent);
                }

            }
        });
        
        // OnSingleClickListener routes the click through doOnClick. Only the bind source, bind
        // info and id are forwarded here; no category index or name is sent.
        mSearchView.setOnClickListener(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("INTENT_ACTION", mBindSourceName);
                intent.putExtra("INTENT_DATA", currentBindInfo);
                intent.putExtra("INTENT_ID", did);
                intent.setClass(MS1NetRadioClassifyActivity.this, MS1SearchNetRadioActivity.class);
                
                startActivity(intent);
            }
        });
    }
    
    /**
     * Finds the position of bindSource in MS1Constat.SOURCE_ARRAY and returns the entry at the
     * same position in a resource array. Firmware version 71 or above selects the v71 array. For
     * example, a match at SOURCE_ARRAY[2] returns sourceArray[2], and no match leaves the index at
     * 0. Both arrays must therefore share the SOURCE_ARRAY order.
     */
    private String getSoureName(String bindSource) {
        int sourceIndex = 0;
        String[] sourceArray;
        
        if(AppContents.getSettingInfo().ms1FwVersion(mDeviceInfo.getDid()) >= 71)
        {
            sourceArray = getResources().getStringArray(R.array.m1_source_v71_array);
        }
        else
        {
            sourceArray = getResources().getStringArray(R.array.m1_source_array);
        }
        
        for(int i = 0; i < MS1Constat.SOURCE_ARRAY.length; i++)
        {
            if(bindSource.equals(MS1Constat.SOURCE_ARRAY[i]))
            {
                sourceIndex = i;
                break;
            }
        }
        
        return sourceArray[sourceIndex];
    }
	
	class RadioClassifyAdapter extends ArrayAdapter<MS1NetRadioClassify> {
		
		/**
		 * Square icon side for three columns separated by four gaps of dip2px(15) pixels. For
		 * example, if P_WIDTH is 1080 and dip2px returns 45, the side is (1080 - 180) / 3 = 300.
		 */
		int mWitd = (BLSettings.P_WIDTH - BLCommonUtils.dip2px(MS1NetRadioClassifyActivity.this, 15) * 4) / 3;

		public RadioClassifyAdapter(Context context, List<MS1NetRadioClassify> itemsList) {
			// The resource ids of 0 are unused by ArrayAdapter because getView inflates its own
			// item layout.
			super(context, 0, 0, itemsList);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            
            // Recycles views through a ViewHolder so findViewById runs only when a new row is
            // inflated.
            if(convertView == null)
            {
            	holder = new ViewHolder();
           	    convertView = getLayoutInflater().inflate(R.layout.ms1_net_radio_classify_item_layout, null);
           	    holder.icon = (ImageView) convertView.findViewById(R.id.radio_classify_icon);
                holder.name = (TextView) convertView.findViewById(R.id.radio_classify_name);
                
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            
            // Icons are picked by position, not by classify id, so they match only while rows keep
            // the seeded order. Positions above 9 fall to default, and a recycled view keeps
            // whatever background it had before.
            switch (position) {
			case 0:
				holder.icon.setBackgroundResource(R.drawable.radio_china_selector);
				break;
            case 1:
            	holder.icon.setBackgroundResource(R.drawable.radio_foreign_selector);
            	break;
            case 2:
            	holder.icon.setBackgroundResource(R.drawable.radio_music_selector);
            	break;
            case 3:
            	holder.icon.setBackgroundResource(R.drawable.radio_news_selector);
            	break;
            case 4:
            	holder.icon.setBackgroundResource(R.drawable.radio_economic_selector);
            	break;
            case 5:
            	holder.icon.setBackgroundResource(R.drawable.radio_integrated_selector);
            	break;
            case 6:
            	holder.icon.setBackgroundResource(R.drawable.radio_sports_selector);
            	break;
            case 7:
            	holder.icon.setBackgroundResource(R.drawable.radio_quyi_selector);
            	break;
            case 8:
            	holder.icon.setBackgroundResource(R.drawable.radio_traffic_selector);
            	break;
            case 9:
            	holder.icon.setBackgroundResource(R.drawable.radio_custom_selector);
            	break;

            default:
				break;
			}
            
            holder.name.setText(getItem(position).getClassifyName());
            // Layout params are reset on every bind so recycled and new views both get the mWitd
            // square.
            holder.icon.setLayoutParams(new LayoutParams(mWitd, mWitd));
            
			return convertView;
		}
		
		class ViewHolder {
			ImageView icon;
			TextView name;
		}
		
	}
	
	class GetRadioClassifyTask extends AsyncTask<Void, Void, Void> {

		private List<MS1NetRadioClassify> loadedList = new ArrayList<MS1NetRadioClassify>();

		@Override
		protected Void doInBackground(Void... params) {
			try {
				MS1NetRadioClassifyDao dao = new MS1NetRadioClassifyDao(getHelper());
				// Runs on the worker thread and fills a separate list. The adapter's list is
				// refilled from it in onPostExecute.
				loadedList.addAll( dao.queryForAll());
				
				// Populate the table with the default classifications on first use
				if(loadedList.isEmpty())
				{
					// Seeding maps array index i to a fixed NetRadioId, so case 0 becomes CHAINA
					// and case 9 becomes CUSTOM. An array longer than ten leaves the extra entries
					// with no id set. Each row is saved with createOrUpdate and also added to
					// loadedList, so the first launch shows the defaults without a second query.
					String[] classifyArray = getResources().getStringArray(R.array.m1_net_radio_classify_array);
					
					for (int i = 0; i < classifyArray.length; i++) {
						MS1NetRadioClassify classify = new MS1NetRadioClassify();
						
						switch (i) {
						case 0:
							classify.setClassifyId(NetRadioId.CHAINA);
							break;
						case 1:
							classify.setClassifyId(NetRadioId.FOREIGN);
							break;
						case 2:
							classify.setClassifyId(NetRadioId.MUSIC);
							break;
						case 3:
							classify.setClassifyId(NetRadioId.NEWS);
							break;
						case 4:
							classify.setClassifyId(NetRadioId.ECONOMIC);
							break;
						case 5:
							classify.setClassifyId(NetRadioId.INTEGRATED);
							break;
						case 6:
							classify.setClassifyId(NetRadioId.SPORTS);
							break;
						case 7:
							classify.setClassifyId(NetRadioId.QUYI);
							break;
						case 8:
							classify.setClassifyId(NetRadioId.TRAFFIC);
							break;
						case 9:
							classify.setClassifyId(NetRadioId.CUSTOM);
							break;

						default:
							break;
						}
						
						classify.setClassifyName(classifyArray[i]);
						dao.createOrUpdate(classify);
						loadedList.add(classify);
					}
				}
			} catch (SQLException e) {
				// On an SQLException the task still finishes, and loadedList keeps whatever it
				// held when the exception was thrown.
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread. The list is cleared first so that repeated loads replace the
			// rows instead of appending to them.
			mNetRadioClassifyList.clear();
			mNetRadioClassifyList.addAll(loadedList);
			mRadioClassifyAdapter.notifyDataSetChanged();
		}
		
	}

	class GetNetRadioUpdateTimeTask extends AsyncTask<Void, Void, MS1NetRadioUpdateTimeResult> {

		@Override
		protected MS1NetRadioUpdateTimeResult doInBackground(Void... params) {
			// The same millisecond value is used for both the timestamp header and the token that
			// broadlinkSPKSHA1 derives from it.
			long ms = System.currentTimeMillis();
			
			BaseHeadParam baseParam = new BaseHeadParam();
			baseParam.setTimestamp(String.valueOf(ms));
			baseParam.setToken(BLEncryptUtils.broadlinkSPKSHA1(ms));
			MS1NetRadioAccessor radioAccessor = new MS1NetRadioAccessor(MS1NetRadioClassifyActivity.this, 2);
			// Returns the parsed result, and onPostExecute treats a null result the same as any
			// code other than 200.
			return radioAccessor.execute(BLApiUrls.MS1_NET_RADIO_HOST() + "/spkchannel?method=getupdatetime", baseParam, ms, null, MS1NetRadioUpdateTimeResult.class);
		}

		@Override
		protected void onPostExecute(MS1NetRadioUpdateTimeResult result) {
			super.onPostExecute(result);
			
			// Only a code of 200 starts the full download. Any other response ends the sync
			// silently, with no toast.
			if(result != null && result.getCode() == 200)
				new DownLoadRadioFileTask().execute(result.getUpdatetime());
		}
		
	}
	
	class DownLoadRadioFileTask extends AsyncTask<String, Void, MS1NetRadioInfoResult> {
		
		BLProgressDialog myProgressDialog;
		private String updateTime;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The dialog is created on the UI thread before the request starts, and onPostExecute
			// dismisses it on both the success and the failure path.
			myProgressDialog = BLProgressDialog.createDialog(MS1NetRadioClassifyActivity.this, null);
	        myProgressDialog.show();
		}

		@Override
		protected MS1NetRadioInfoResult doInBackground(String... params) {
			// Holds the update time passed in by GetNetRadioUpdateTimeTask as its first parameter.
			updateTime = params[0];
			
			long ms = System.currentTimeMillis();
			BaseHeadParam baseParam = new BaseHeadParam();
			baseParam.setTimestamp(String.valueOf(ms));
			baseParam.setToken(BLEncryptUtils.broadlinkSPKSHA1(ms));
			MS1NetRadioAccessor radioAccessor = new MS1NetRadioAccessor(MS1NetRadioClassifyActivity.this, 2);
			// Same header construction as the update-time request, this time asking for the full
			// area and channel data.
			return radioAccessor.execute(BLApiUrls.MS1_NET_RADIO_HOST() + "/spkchannel?method=getall", baseParam, ms, null, MS1NetRadioInfoResult.class);
		}

		@Override
		protected void onPostExecute(MS1NetRadioInfoResult result) {
			super.onPostExecute(result);
			
			if(result != null && result.getCode() == 200)
			{
				try {
					// Each table is cleared and then filled from the response: areas first, then
					// channels. An SQLException stops the remaining steps, and the dialog is still
					// dismissed below.
					MS1ChannelAreaInfoDao dao = new MS1ChannelAreaInfoDao(getHelper());
					dao.clearTable();
					dao.insertData(result.getAreainfo());
					MS1NetRadioInfoDao netRadioDao = new MS1NetRadioInfoDao(getHelper());
					netRadioDao.clearTable();
					netRadioDao.insertData(result.getChannelinfo());
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			else
			{			    
				// A null result or a code other than 200 only shows the network-error toast,
				// leaving both tables untouched.
				BLCommonUtils.toastShow(MS1NetRadioClassifyActivity.this, R.string.err_network);
			}
			
			myProgressDialog.dismiss();
		}
		
		
	}

}
