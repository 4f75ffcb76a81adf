/*
 * Lists radio categories from the Qingting service and opens the station list for the category the
 * user taps. onCreate reads the bound-source name, binding info and device info from the intent,
 * hides the search bar, and sets a header that names the bound source. It then attaches
 * CategoryAdapter to the shared mCategoryList and starts GetRadioTask. That task fetches the
 * categories using the device IMEI, replaces the list on success and refreshes the view. A tap
 * forwards the chosen category together with the original extras to QtFmRadioStationListActivity.
 */
package cn.com.broadlink.econtrol.plus.activity.ms1;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.app.AppContents;
import cn.com.broadlink.econtrol.plus.data.MS1Constat;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.http.HttpAccessor;
import cn.com.broadlink.econtrol.plus.http.data.BLApiUrls;
import cn.com.broadlink.econtrol.plus.http.data.MS1BindSourceResult;
import cn.com.broadlink.econtrol.plus.http.data.QtFmRadioCategroyResult;
import cn.com.broadlink.econtrol.plus.http.data.QtFmRadioCategroyResult.QtFmRadioCategroyInfo;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;
import cn.com.broadlink.econtrol.plus.view.OnSingleClickListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QtFmRadioCategoryActivity extends TitleActivity{
	
	private FrameLayout mSearchLayout;
	
	private View mSearchView;

	private TextView mSelectBoundView;
	
	private ListView mRadiolistView;
	
	/**
	 * The adapter is built on this same list object, so when GetRadioTask clears and refills it, a
	 * call to notifyDataSetChanged is enough to redraw the rows.
	 */
	private List<QtFmRadioCategroyInfo> mCategoryList = new ArrayList<QtFmRadioCategroyInfo>();
	
	private String mBindSourceName;

	/**
	 * Must not be null, because getSoureName reads its did while initView runs. It is also
	 * forwarded to the station list.
	 */
	private BLDeviceInfo mDeviceInfo;
	
	private MS1BindSourceResult currentBindInfo ;
	
	private CategoryAdapter mCategoryAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ximalaya_radio_list_layout);
		setBackWhiteVisible();
		mBindSourceName = getIntent().getStringExtra("INTENT_ACTION");
		currentBindInfo = (MS1BindSourceResult) getIntent().getSerializableExtra("INTENT_DATA");
		mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");
		findView();
		setListener();
		initView();
		// The adapter is created before the task starts, so onPostExecute always has an adapter to
		// notify.
		mCategoryAdapter = new CategoryAdapter(this, mCategoryList);
		mRadiolistView.setAdapter(mCategoryAdapter);
		new GetRadioTask().execute();
	}
	
	private void findView() {
		
		mSearchLayout = (FrameLayout) findViewById(R.id.search_layout);
        mSearchView = findViewById(R.id.search_view);
        mSelectBoundView = (TextView) findViewById(R.id.select_bound_source_name);
        mRadiolistView = (ListView) findViewById(R.id.radio_listview);
	}
	
	private void initView() {
		
		setTitle(R.string.source_net);
        mSearchLayout.setVisibility(View.GONE);
        // The format string receives two values: the localized word for music, and the display
        // name that getSoureName returns for the bound source.
        mSelectBoundView.setText(getString(R.string.format_m1_bound_source,
                getString(R.string.music), getSoureName(mBindSourceName)));
	}
	
    private void setListener() {
        mSearchView.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {

            }
        });
        mRadiolistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                
                Intent intent = new Intent();
                intent.setClass(QtFmRadioCategoryActivity.this, QtFmRadioStationListActivity.class);
                // The cast is needed because putExtra takes a Serializable here. The position
                // matches mCategoryList because the adapter reads from that list.
                intent.putExtra("INTENT_CONFIG", (Serializable) mCategoryList.get(position));
                intent.putExtra("INTENT_ACTION", mBindSourceName);
                intent.putExtra("INTENT_DATA", currentBindInfo);
                intent.putExtra("INTENT_DEVICE", mDeviceInfo);
                startActivity(intent);
            }
        });
    }
	
	/**
	 * Turns a source key into a display name. It finds the key's index in MS1Constat.SOURCE_ARRAY
	 * and returns the label at that index from a resource array. If the key equals
	 * SOURCE_ARRAY[2], for example, the result is sourceArray[2]. If nothing matches, selectItem
	 * stays 0 and the first label is returned. The index is only valid if the chosen resource
	 * array has at least as many entries as the matched position.
	 */
	private String getSoureName(String soureString) {

        int selectItem = 0;

        String[] sourceArray = null;
        // The firmware version stored for this device's did decides which label array is used: 71
        // or above selects the v71 array, and anything lower selects the older one.
        if (AppContents.getSettingInfo().ms1FwVersion(mDeviceInfo.getDid()) >= 71) {
            sourceArray = getResources().getStringArray(R.array.m1_source_v71_array);
        } else {
            sourceArray = getResources().getStringArray(R.array.m1_source_array);
        }

        for (int i = 0; i < MS1Constat.SOURCE_ARRAY.length; i++) {
            // soureString must not be null, because equals is called on it.
            if (soureString.equals(MS1Constat.SOURCE_ARRAY[i])) {
                selectItem = i;
                break;
            }
        }
        return sourceArray[selectItem];
    }
	
    private String getIMEI() {

        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }
	
	class GetRadioTask extends AsyncTask<Void, Void, QtFmRadioCategroyResult> {
        BLProgressDialog myProgressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            myProgressDialog = BLProgressDialog.createDialog(QtFmRadioCategoryActivity.this, R.string.querying);
            myProgressDialog.show();
        }

        @Override
        protected QtFmRadioCategroyResult doInBackground(Void... params) {

            // The device IMEI is inserted as the deviceid query parameter. The id parameter is
            // fixed in the URL.
            String url = String.format(BLApiUrls.MS1_QINGTING_HOST() + "/api/tongli/qtradiov2/categories?id=100002&deviceid=%1$s", getIMEI());
            
            QtFmRadioCategroyResult radioCategroyResult = (QtFmRadioCategroyResult) new HttpAccessor(
                    QtFmRadioCategoryActivity.this, 2).execute(url, null,
                            QtFmRadioCategroyResult.class);
            return radioCategroyResult;
        }

        @Override
        protected void onPostExecute(QtFmRadioCategroyResult result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the result is checked, so it closes on failure as
            // well.
            myProgressDialog.dismiss();
            // Only errorno 0 replaces the list. A null result or a non-zero errorno leaves the
            // current rows in place, and the list is empty on the first load.
            if (result != null && result.getErrorno() == 0) {
            	mCategoryList.clear();
            	mCategoryList.addAll(result.getData());
            	mCategoryAdapter.notifyDataSetChanged();
            }
        }
	}
	
    private class CategoryAdapter extends ArrayAdapter<QtFmRadioCategroyInfo> {
        public CategoryAdapter(Context context, List<QtFmRadioCategroyInfo> stations) {
            // A layout resource of 0 is passed because getView inflates its own row layout.
            super(context, 0, 0, stations);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
        	ViewHolder viewHolder = null;
    		// A recycled row already carries its ViewHolder as its tag, so new rows are only
    		// inflated when the list has none to reuse.
    		if (view == null) {
    			viewHolder = new ViewHolder();
    			view = getLayoutInflater().inflate(R.layout.xima_category_list_item_layout, null);
    			viewHolder.categoryIcon = (ImageView) view.findViewById(R.id.category_icon);
    			viewHolder.categoryName = (TextView) view.findViewById(R.id.category_name);
    			view.setTag(viewHolder);
    		} else {
    			viewHolder = (ViewHolder) view.getTag();
    		}

    		viewHolder.categoryName.setText(getItem(position).getName());
    		
    		// Each category id from 0 to 17 selects its own drawable. Any other id falls back to
    		// the same xima_other icon that id 11 uses.
    		switch (getItem(position).getId()) {
            case 0:
            	viewHolder.categoryIcon.setImageResource(R.drawable.xima_hot);
                break;
            case 1:
            	viewHolder.categoryIcon.setImageResource(R.drawable.xima_news);
                break;
            case 2:
            	viewHolder.categoryIcon.setImageResource(R.drawable.xima_music);
                break;
            case 3:
            	viewHolder.categoryIcon.setImageResource(R.drawable.xima_novel);
                break;
            case 4:
            	viewHolder.categoryIcon.setImageResource(R.drawable.xima_variety);
                break;
            case 5:
            	viewHolder.categoryIcon.setImageResource(R.drawable.xima_english);
                break;
            case 6:
            	viewHolder.categoryIcon.setImageResource(R.drawable.xima_child);
                break;
            case 7:
            	viewHolder.categoryIcon.setImageResource(R.drawable.xima_health);
                break;
            case 8:
            	viewHolder.categoryIcon.setImageResource(R.drawable.xima_economy);
                break;
            case 9:
            	viewHolder.categoryIcon.setImageResource(R.drawable.xima_history);
                break;
            case 10:
            	viewHolder.categoryIcon.setImageResource(R.drawable.xima_love);
                break;
            case 11:
            	viewHolder.categoryIcon.setImageResource(R.drawable.xima_other);
                break;
            case 12:
            	viewHolder.categoryIcon.setImageResource(R.drawable.xima_crosstalk);
                break;
            case 13:
            	viewHolder.categoryIcon.setImageResource(R.drawable.xima_student);
                break;
            case 14:
            	viewHolder.categoryIcon.setImageResource(R.drawable.xima_technology);
                break;
            case 15:
            	viewHolder.categoryIcon.setImageResource(R.drawable.xima_broadcast);
                break;
            case 16:
            	viewHolder.categoryIcon.setImageResource(R.drawable.xima_teacher);
                break;
            case 17:
            	viewHolder.categoryIcon.setImageResource(R.drawable.xima_radio);
                break;
            default:
            	viewHolder.categoryIcon.setImageResource(R.drawable.xima_other);
                break;
        }
    		
        	return view;
        }
        
        class ViewHolder {
    		ImageView categoryIcon;
    		TextView categoryName;
    	}
    }

}
