/*
 * Shows a dialog at the bottom of the screen with a wheel for picking a delay, and reports the
 * choice in milliseconds. Indices 0–119 show half-second steps from 0 to 59.5 seconds, and 120–124
 * show 1 to 5 minutes, with the unit label switching at index 120. The incoming ctrlCode, also in
 * milliseconds, becomes the starting index, and confirming converts the selected index back before
 * calling the listener and dismissing.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;

public class BLSceneDelayWheelViewAlert {

	 private BLSceneDelayWheelViewAlert(){}

	    /**
	     * Same dialog without a title.
	     */
	    public static Dialog showAlert(Context context, int ctrlCode, OnValueSelectListener onItemClickLister) {
	        return showAlert(context, null, ctrlCode, onItemClickLister);
	    }

	    public static Dialog showAlert(Context context, String title, int ctrlCode, OnValueSelectListener onItemClickLister) {
	        final Dialog dlg = new Dialog(context, R.style.MMTheme_DataSheet);
	        LayoutInflater inflateManager = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        LinearLayout layout = (LinearLayout) inflateManager.inflate(R.layout.bl_alert_wheel_view_layout, null);
	        // The very large minimum width stretches the content across the dialog's width.
	        layout.setMinimumWidth(10000);

	        final NumberPicker amPickerValue = (NumberPicker) layout.findViewById(R.id.wheelview);

	        final TextView unitView = (TextView) layout.findViewById(R.id.unit_view);
	        Button btnCancel = (Button) layout.findViewById(R.id.btn_cancel);
	        Button btnSure = (Button) layout.findViewById(R.id.btn_sure);

	        TextView titleView = (TextView) layout.findViewById(R.id.title_view);

	        titleView.setText(title);
	        
	        amPickerValue.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
	            @Override
	            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
	                // Keeps the unit label in step with the wheel as it scrolls.
	                if(newVal <120){
	                	unitView.setText(R.string.str_common_second);
	                } else{
	                	unitView.setText(R.string.str_common_minute);
	                }
	            }
	        });
	        
	        
	        int onViewGone = View.VISIBLE;
	        unitView.setVisibility(onViewGone);

	        String[] displayData = new String[125];
	        
	        for (int i = 0; i < 125; i++) {
	            if(i<120){
	            	displayData[i] = String.valueOf(0.5*i);
	            }else{
	            	displayData[i] = String.valueOf(i-119);
	            }
	        }

	        int value = 0;
	        
	        
	        // Below one minute each index is half a second: 1500 ms gives 3, shown as "1.5". From
	        // one minute up, 120000 ms gives 119 + 2 = 121, shown as "2".
	        if(ctrlCode<1000*60){
	        	// Partial half-seconds are truncated: 1700 ms gives 3.4, which becomes 3.
	        	value = (int)(ctrlCode/1000F * 2);
	        } else {
	        	value = 119 + ctrlCode / (1000*60);
	        }

	        if(value < 120){
	        	unitView.setText(R.string.str_common_second);
	        }else{
	        	unitView.setText(R.string.str_common_minute);
	        }
	        
	        amPickerValue.setDisplayedValues(displayData);
	        amPickerValue.setMinValue(0);
	        // The range 0–124 matches the 125 display strings one to one.
	        amPickerValue.setMaxValue(displayData.length - 1);
	        amPickerValue.setValue(value);
	        
	        // Blocks focus on the picker's inner text so the value cannot be typed, only scrolled.
	        amPickerValue.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

	        btnCancel.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	                dlg.dismiss();
	            }
	        });

	        btnSure.setOnClickListener(new View.OnClickListener() {

	            @Override
	            public void onClick(View v) {
	               
	            	// Reverses the index mapping: index 3 gives 1500 ms and index 121 gives 2 *
	            	// 60000 = 120000 ms.
	            	int val = amPickerValue.getValue();
	            	int value = 0;
	            	if(val <120){
	                	value = (int)(val * 0.5 * 1000);
	                }else{
	                	val = val - 119;
	                	value = val * 60 * 1000;
	                }
	            	
	                onItemClickLister.onSelect(value);
	                dlg.dismiss();
	            }
	        });
	        // Anchors the dialog to the bottom of the screen; a touch outside closes it without
	        // reporting a value.
	        android.view.WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
	        lp.x = 0;
	        lp.y = -1000;
	        lp.gravity = Gravity.BOTTOM;
	        dlg.onWindowAttributesChanged(lp);
	        dlg.setCanceledOnTouchOutside(true);
	        dlg.setContentView(layout);
	        dlg.show();
	        return dlg;
	    }
	    
	   
	    
	    public interface OnValueSelectListener {
	        public void onSelect(int value);
	    }
}
