/*
 * Lets the user set an air-conditioner button's mode, temperature and fan speed on one screen.
 * onCreate reads the button, module and code extras and builds the presenter. It then binds views
 * and listeners; init restores the saved button state, and initView fills the two grids and, after
 * a delay, places the temperature slider. The chosen mode and wind are kept in mSelectMode and
 * mSelectWind: the click listeners write them and the adapters read them to highlight the chosen
 * cell. The presenter's progress arrives through start and end, and end closes the screen only
 * when the result carries error 0.
 */
package cn.com.broadlink.econtrol.plus.activity.rm;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.activity.HomePageActivity;
import cn.com.broadlink.econtrol.plus.activity.TitleActivity;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.db.data.BLModuleInfo;
import cn.com.broadlink.econtrol.plus.db.data.BLRmButtonInfo;
import cn.com.broadlink.econtrol.plus.http.data.FamilyEditResult;
import cn.com.broadlink.econtrol.plus.mvp.presenter.RMBtnEditPresenter;
import cn.com.broadlink.econtrol.plus.mvp.view.RMBtnEditListener;
import cn.com.broadlink.econtrol.plus.view.BLProgressDialog;

import java.util.ArrayList;
import java.util.List;

public class RMCustomAcBtnEditActivity extends TitleActivity implements RMBtnEditListener {

    private String[]               mModeStrs;
    private String[]               mTempStrs;
    private SeekBar                mTempSeekBar;
    private TextView               mTempView;
    /**
     * Pixels per progress step, taken as the slider width divided by 18; it stays 0 until the
     * first pre-draw pass measures the slider.
     */
    private float                  mTempSeekBarWidthUnit;
    private GridView               mModeGridView;
    private GridView               mWindGridView;
    private WindAdapter            mWindAdapter;
    private BLRmButtonInfo         mRmButtonInfo;
    private String                 mIrCodeStr;
    private BLModuleInfo           mModuleInfo;
    private RMBtnEditPresenter     mRMBtnEditPresenter;
    private BLProgressDialog       mProgressDialog;
    
    /**
     * Saved temperature in Celsius as text; the default 28 agrees with mCurTempPosition 12 because
     * position equals temperature minus 16.
     */
    private String                 mTemp       = "28";
    private int                    mModeType;
    /**
     * Slider progress to restore; init derives it from the saved temperature, so 25 °C gives
     * position 9.
     */
    private int                    mCurTempPosition = 12;
    /**
     * Mode codes in grid order; a tapped position is turned into a code through this list, so grid
     * position and code can differ.
     */
    private List<Integer>          mModeList   = new ArrayList<Integer>();
    private List<Integer>          mWindList = new ArrayList<Integer>();
    private ModeAdapter            mModeAdapter;
    /**
     * Selected mode and wind are held as codes, not grid positions, and each adapter compares them
     * with its cell's item when drawing.
     */
    private int                    mSelectMode = 0;
    private int                    mSelectWind = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rm_custom_ac_btn_edit_layout);
        setTitle(R.string.str_common_properties);
        setBackWhiteVisible();
        
        // Extras from the caller; the button may be absent, in which case init keeps the defaults
        // above.
        mRmButtonInfo = (BLRmButtonInfo) getIntent().getSerializableExtra("INTENT_OBJECT");
        mModuleInfo = (BLModuleInfo) getIntent().getSerializableExtra("INTENT_MODEL");
        mIrCodeStr = getIntent().getStringExtra("INTENT_CODE");
        
        // This activity is passed in as the RMBtnEditListener, so start and end below are that
        // listener's callbacks.
        mRMBtnEditPresenter = new RMBtnEditPresenter(this, getHelper(), HomePageActivity.mBlFamilyInfo, mModuleInfo, this);
        
        findView();
        setListener();
        
        init();
        initView();
    }

    private void findView() {
        mTempView = (TextView) findViewById(R.id.temp_tv);
        mTempSeekBar = (SeekBar) findViewById(R.id.temp_seekbar);
        mModeGridView = (GridView) findViewById(R.id.mode_gridview);
        mWindGridView = (GridView) findViewById(R.id.wind_gridview);
    }

    private void setListener() {
        // Recomputes the width unit before every draw, so the label maths follows the slider's
        // current width; returning true lets each draw go ahead.
        mTempSeekBar.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mTempSeekBarWidthUnit = (float) mTempSeekBar.getWidth() / 18;
                return true;
            }
        });
        mTempSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Moves and relabels the temperature text on every progress change, including the
                // programmatic setProgress in initView.
                setTempTextViewPostion(progress);
            }
        });
        
        mModeGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Maps the tapped position to its mode code, e.g. position 2 gives code 4, then
                // redraws so only that code's cell is highlighted.
                mSelectMode = mModeList.get(position);
                mModeAdapter.notifyDataSetChanged();
            }
        });
        
        mWindGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same mapping for wind; here position and code coincide because the list holds 0
                // to 3 in order.
                mSelectWind = mWindList.get(position);
                mWindAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Places the temperature label over the thumb and shows progress plus 16 °C. The margin is
     * unit times progress plus a share of a 10 dp offset that shrinks as progress grows. At
     * progress 0 the margin is the whole offset, at 12 it is 12 units plus a quarter of the
     * offset, and at 16 it is exactly 16 units.
     */
    private void setTempTextViewPostion(int progress) {
        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int mTextOffset = BLCommonUtils.dip2px(RMCustomAcBtnEditActivity.this, 10);
        mLayoutParams.leftMargin = (int) ((mTempSeekBarWidthUnit * progress) + (((float) (16 - progress) / 16) * mTextOffset));
        mTempView.setLayoutParams(mLayoutParams);
        mTempView.setText((progress + 16) + getString(R.string.str_devices_celsius));
    }

    /**
     * Builds label tables and, when a button was passed, restores its state from the extend string
     * read as mode|temperature; for example "1|25" selects mode 1 and slider position 9.
     */
    private void init() {
        mModeStrs = new String[5];
        mModeStrs[0] = getString(R.string.str_devices_mode_auto);
        mModeStrs[1] = getString(R.string.str_devices_mode_refrigeration);
        mModeStrs[2] = getString(R.string.str_devices_mode_dehumidification);
        mModeStrs[3] = getString(R.string.str_devices_mode_ventilation);
        mModeStrs[4] = getString(R.string.str_devices_mode_heating);
        
        mTempStrs = new String[17];
        for (int i = 0; i < mTempStrs.length; i++) {
            mTempStrs[i] = String.valueOf(i + 16);
        }
        
        if (mRmButtonInfo != null) {
            try {
                // Parsing stops at the first exception, which is swallowed, so fields set before
                // it keep their new values and the rest keep defaults. A missing temperature part
                // leaves the mode restored and the position at 12. A non-numeric temperature sets
                // mTemp but also leaves the position at 12.
                String[] extend = mRmButtonInfo.getExtend().split("\\|");
                mModeType = Integer.parseInt(extend[0]);
                mSelectMode = mModeType;
                mTemp = extend[1];
                mCurTempPosition = Integer.parseInt(mTemp) - 16;
            } catch (Exception e) {
            }
        }
    }

    private void initView() {

        // Clearing first keeps the lists from growing if this runs again; the grid shows auto,
        // refrigeration, heating, ventilation, dehumidification, matching the codes in
        // ModeAdapter.
        mModeList.clear();
        mModeList.add(0);
        mModeList.add(1);
        mModeList.add(4);
        mModeList.add(3);
        mModeList.add(2);
        
        mWindList.clear();
        mWindList.add(0);
        mWindList.add(1);
        mWindList.add(2);
        mWindList.add(3);
        
        mModeAdapter = new ModeAdapter(RMCustomAcBtnEditActivity.this, mModeList);
        mModeGridView.setAdapter(mModeAdapter);
        mWindAdapter = new WindAdapter(RMCustomAcBtnEditActivity.this, mWindList);
        mWindGridView.setAdapter(mWindAdapter);

        // Restores the slider after 600 ms so a pre-draw pass has normally set the width unit;
        // with a zero unit the label would sit at the bare offset whatever the temperature.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mTempSeekBar.setProgress(mCurTempPosition);
                setTempTextViewPostion(mCurTempPosition);
            }
        }, 600);
    }

    /**
     * Turns each mode code into its label and marks the cell whose code equals mSelectMode with
     * white text on the yellow circle; all other cells get black text on an outlined background.
     */
    private class ModeAdapter extends ArrayAdapter<Integer> {

        public ModeAdapter(Context context, List<Integer> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Recycled cells carry their holder in the view tag, so only new cells are inflated
            // and looked up.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.rm_custom_ac_btn_item_layout, null);
                viewHolder.modeView = (TextView) convertView.findViewById(R.id.mode_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            
            switch (getItem(position)) {
            case 0:
                viewHolder.modeView.setText(R.string.str_devices_mode_auto);
                break;
            case 1:
                viewHolder.modeView.setText(R.string.str_devices_mode_refrigeration);
                break;
            case 2:
                viewHolder.modeView.setText(R.string.str_devices_mode_dehumidification);
                break;
            case 3:
                viewHolder.modeView.setText(R.string.str_devices_mode_ventilation);
                break;
            case 4:
                viewHolder.modeView.setText(R.string.str_devices_mode_heating);
                break;
            // Codes outside 0 to 4 set no text, so a recycled cell would keep its previous label.
            default:
                break;
            }
            
            if(mSelectMode == getItem(position)) {
                viewHolder.modeView.setTextColor(getResources().getColor(R.color.white));
                viewHolder.modeView.setBackgroundResource(R.drawable.circle_yellow_selector);
            } else {
                viewHolder.modeView.setTextColor(getResources().getColor(R.color.bl_black_color));
                viewHolder.modeView.setBackgroundResource(R.drawable.rm_black_margin_selector);
            }
            
            return convertView;
        }
        
        private class ViewHolder {
            TextView modeView;
        }
    }
    
    /**
     * Same cell scheme for fan speed, with 0 auto, 1 low, 2 middle and 3 high, highlighted when
     * the code equals mSelectWind.
     */
    private class WindAdapter extends ArrayAdapter<Integer> {

        public WindAdapter(Context context, List<Integer> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.rm_custom_ac_btn_item_layout, null);
                viewHolder.modeView = (TextView) convertView.findViewById(R.id.mode_view);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            
            switch (getItem(position)) {
            case 0:
                viewHolder.modeView.setText(R.string.str_devices_mode_auto);
                break;
            case 1:
                viewHolder.modeView.setText(R.string.str_common_wind_low);
                break;
            case 2:
                viewHolder.modeView.setText(R.string.str_common_wind_middle);
                break;
            case 3:
                viewHolder.modeView.setText(R.string.str_common_wind_high);
                break;
            default:
                break;
            }
            
            if(mSelectWind == getItem(position)) {
                viewHolder.modeView.setTextColor(getResources().getColor(R.color.white));
                viewHolder.modeView.setBackgroundResource(R.drawable.circle_yellow_selector);
            } else {
                viewHolder.modeView.setTextColor(getResources().getColor(R.color.bl_black_color));
                viewHolder.modeView.setBackgroundResource(R.drawable.rm_black_margin_selector);
            }
            
            return convertView;
        }
        
        private class ViewHolder {
            TextView modeView;
        }
    }

    @Override
    public void start() {
        if (mProgressDialog == null) {
            mProgressDialog = BLProgressDialog.createDialog(RMCustomAcBtnEditActivity.this, null);
            mProgressDialog.show();
        }
    }

    @Override
    public void end(List<BLRmButtonInfo> buttons, FamilyEditResult result) {
        mProgressDialog.dismiss();
        mProgressDialog = null;
        if (result != null && result.getError() == 0) {
            back();
        }
    }
}
