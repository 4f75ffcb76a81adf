/*
 * Shows the values a device parameter can take, one per row, and returns the one the user taps.
 * The parameter key, the current value and the device arrive as "INTENT_DATA", "INTENT_VALUE" and
 * "INTENT_DEVICE". initData reads the device's profile for the key's type and range, and the
 * device's strings.js for its title, unit and value labels. A continuous range becomes evenly
 * stepped numbers; an enumeration lists its values with their labels. A tap sends back the raw
 * number under "INTENT_VALUE" and the same key under "INTENT_DATA", then closes the screen.
 */
package cn.com.broadlink.econtrol.plus.activity.module;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLFileUtils;
import cn.com.broadlink.econtrol.plus.common.app.BLProfileTools;
import cn.com.broadlink.econtrol.plus.common.app.BLStorageUtils;
import cn.com.broadlink.econtrol.plus.data.BLDevProfileInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLDeviceInfo;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConditionListSelectActivity extends TitleActivity {
	private ListView		mNumListView;

	private BLDeviceInfo	mDeviceInfo;

	/**
	 * The current value; -1 when the caller passes none, so no row starts ticked unless -1 is
	 * itself a listed value.
	 */
	private int				mSelectedValue;

	private String			mIkey;

	private NumAdapter		mNumAdapter;

	private List<NumData>	mNumList	= new ArrayList<NumData>();

	private String			mUnit;

	private String			mTitle;

	private int										mMaxValue;

	private int										mMinValue;

	private int										mStep;

	/**
	 * Divisor that turns the raw number into the shown text; the raw number is what is returned.
	 */
	private int										mMut;

	private int										mParamType;

	private JSONObject								mPofileItfsDesJsonObject;

	public static final int							PROFILE_PARAM_TYPE_ENUM			= 1;

	public static final int							PROFILE_PARAM_TYPE_CONTINUE		= 2;

	private BLDevProfileInfo						mDevProfileInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conditon_list_select_layout);
		mIkey = getIntent().getStringExtra("INTENT_DATA");
		mSelectedValue = getIntent().getIntExtra("INTENT_VALUE", -1);
		mDeviceInfo = (BLDeviceInfo) getIntent().getSerializableExtra("INTENT_DEVICE");

		findView();
		
		initView();
		initData();
		setListener();
	}

	private void initView(){
		setBackWhiteVisible();
		mNumAdapter = new NumAdapter(mNumList);
		mNumListView.setAdapter(mNumAdapter);
	}
	
	private void initData() {
		String filePath = BLStorageUtils.languageFolder(mDeviceInfo.getPid())
				+ File.separator + "strings.js";

		String languageStr = BLFileUtils.getStringByFile(filePath);
		if (!TextUtils.isEmpty(languageStr)) {
			// Keeps only the text from the first "{" to the last "}", so the JSON object can be
			// parsed out of the script file.
			languageStr = languageStr.substring(languageStr.indexOf("{"),
					languageStr.lastIndexOf("}") + 1);
			try {
				mPofileItfsDesJsonObject = new JSONObject(languageStr)
						.getJSONObject("intfs");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The profile is looked up by the device's pid; strings.js is optional, but checkOutIn
		// needs this profile to find the key's type and range.
		mDevProfileInfo = BLProfileTools.queryProfileInfoByPid(mDeviceInfo.getPid());
		if (null != mPofileItfsDesJsonObject) {
			JSONObject dataObjject = mPofileItfsDesJsonObject 
					.optJSONObject(mIkey);
			if (null != dataObjject) {
				mTitle = dataObjject.optString("name");
				mUnit = dataObjject.optString("unit");
			}

		}
		
		// The first element is the parameter type; for a continuous type the next four are min,
		// max, step and divisor, and for an enumeration the rest are the allowed values.
		List<Integer> djlist = BLProfileTools.checkOutIn(
				mDevProfileInfo, mIkey);
		if (null != djlist && !djlist.isEmpty() && djlist != null && djlist.size() > 0) {

			mParamType = djlist.get(0);

			if (mParamType == PROFILE_PARAM_TYPE_CONTINUE) {
				mMinValue = djlist.get(1);
				mMaxValue = djlist.get(2);
				mStep = djlist.get(3);
				mMut = djlist.get(4);

				// A zero step would never end the loop and a zero divisor would divide by zero, so
				// both fall back to 1.
				if (mStep == 0) {
					mStep = 1;
				}

				if (mMut == 0) {
					mMut = 1;
				}
				// Example: min 160, max 200, step 10, divisor 10 gives rows 160, 170, 180, 190,
				// 200, shown as "16.0" to "20.0".
				for (int i = mMinValue; i <= mMaxValue; i = i + mStep) {
					NumData data = new NumData();
					data.setNum(i);
					if (i == mSelectedValue) {
						data.setSelected(true);
					} else {
						data.setSelected(false);
					}
					if (mMut != 1) {
						// Float division keeps the fraction, so 165 with divisor 10 shows "16.5";
						// the text always has a decimal part, even when whole.
						data.setNumText((float)data.getNum() / mMut + "");
					} else {
						data.setNumText(data.getNum() + "");
					}
					if (mUnit != null) {
						data.setUnit(mUnit);
					}
					mNumList.add(data);
				}
			} else if (mParamType == PROFILE_PARAM_TYPE_ENUM) {
				// Starts at 1 because index 0 holds the type.
				for (int i = 1; i < djlist.size(); i++) {
					int num = djlist.get(i);
					NumData data = new NumData();
					data.setNum(num);

					if (num == mSelectedValue) {
						data.setSelected(true);
					} else {
						data.setSelected(false);
					}

					// The description file may be missing, so the lookup is optional
					JSONObject obj = null != mPofileItfsDesJsonObject
							? mPofileItfsDesJsonObject.optJSONObject(mIkey) : null;
					if (null != obj) {
						JSONObject valueObject = obj.optJSONObject("values");
						if (null != valueObject) {
							// Labels are keyed by the value's decimal string; with no label the
							// row text stays empty.
							data.setNumText(valueObject.optString(data.getNum()
									+ ""));
						}
					}

					data.setNum(djlist.get(i));
					mNumList.add(data);
				}
			}

		}
		if (!TextUtils.isEmpty(mTitle)) {
			setTitle(mTitle);
		}
		mNumAdapter.notifyDataSetChanged();
	}

	private void findView() {
		mNumListView = (ListView) findViewById(R.id.num_list_view);
	}

	private void setListener() {

		mNumListView.setOnItemClickListener(new OnSingleItemClickListener() {

			@Override
			public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped row is ticked without clearing others, since the screen closes right
				// after.
				NumData data = mNumList.get(position);
				data.setSelected(true);
				mNumAdapter.notifyDataSetChanged();
				Intent intent = new Intent();
				intent.putExtra("INTENT_VALUE", data.getNum());
				intent.putExtra("INTENT_DATA", mIkey);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}

	class NumData {

		private int		num;
		private boolean	isSelected;
		private String	unit;
		private String	numText;

		public int getNum() {
			return num;
		}

		public void setNum(int num) {
			this.num = num;
		}

		public String getUnit() {
			return unit;
		}

		public void setUnit(String unit) {
			this.unit = unit;
		}

		public boolean isSelected() {
			return isSelected;
		}

		public void setSelected(boolean isSelected) {
			this.isSelected = isSelected;
		}

		/**
		 * @return the numText
		 */
		public String getNumText() {
			return numText;
		}

		/**
		 * @param numText
		 *            the numText to set
		 */
		public void setNumText(String numText) {
			this.numText = numText;
		}
	}

	private class NumAdapter extends BaseAdapter {
		private List<NumData>	numDataList;

		public NumAdapter(List<NumData> numDataList) {
			this.numDataList = numDataList;
		}

		@Override
		public int getCount() {
			return numDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return numDataList.get(position);
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				view = getLayoutInflater().inflate(R.layout.conditon_list_select_num_item, null);
				holder.numName = (TextView) view.findViewById(R.id.num_name);
				holder.numUnit = (TextView) view.findViewById(R.id.num_unit);
				holder.numImg = (ImageView) view.findViewById(R.id.num_img);
				holder.lineDivider = view.findViewById(R.id.line_divider);
				view.setTag(holder);
			}
			else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			// Reads mNumList, the same list the adapter was built with.
			NumData data = mNumList.get(position);
			// Units are shown only for continuous values; enumeration rows show just their label.
			if (mParamType == PROFILE_PARAM_TYPE_CONTINUE)
				holder.numUnit.setText(data.getUnit());
			holder.numName.setText(data.getNumText());
			holder.numImg.setVisibility(data.isSelected ? View.VISIBLE : View.INVISIBLE);
			// The last row hides its divider.
			holder.lineDivider.setVisibility(position == getCount() - 1 ? View.INVISIBLE : View.VISIBLE);
			return view;
		}

		class ViewHolder {
			TextView	numName;
			TextView	numUnit;
			ImageView	numImg;
			View		lineDivider;
		}

	}
}
