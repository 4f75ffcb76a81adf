/*
 * Shows a bottom-anchored date picker dialog and reports the chosen date through OnSelectListener
 * when the confirm button is pressed; cancel or a touch outside only dismisses it. Callers pass
 * and receive 1-based months, converted to and from the picker's 0-based months inside. With
 * limitLDate set, any change to a date after today snaps the picker back to today. The overloads
 * funnel into the titled showAlert, and showMBoxAlert repeats the same flow with another layout
 * and no title.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;

import java.util.Calendar;

public class BLDatePickerAlert {

	/**
	 * Overload with no title and no date limit.
	 */
	public static Dialog showAlert(Context contex, int year, int month,
			int day, OnSelectListener mEmptyListener) {
		return showAlert(contex, false, year, month, day, mEmptyListener);
	}
	
	/**
	 * Compares the picked day at 00:00 with the current instant, so today counts as not after
	 * while tomorrow or later does; picking today at 15:00 gives today 00:00, which is before now.
	 */
	private static boolean isDateAfter(DatePicker datePicker) {
		Calendar today = Calendar.getInstance();
		Calendar select = Calendar.getInstance();
		select.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 0, 0,0);
		
        if (select.after(today)) {
            return true;
        }
        return false;
    }
	
	

	public static Dialog showAlert(Context contex, final boolean limitLDate, int year,
			int month, int day, OnSelectListener mEmptyListener) {
		return showAlert(contex, null, limitLDate, year, month, day, mEmptyListener);
	}

	public static Dialog showAlert(Context contex, String title, final boolean limitLDate,
								   int year, int month, int day, final OnSelectListener mEmptyListener) {

		final Dialog dlg = new Dialog(contex, R.style.MMTheme_DataSheet);
		LayoutInflater inflater = (LayoutInflater) contex
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout rootView = (LinearLayout) inflater.inflate(
				R.layout.bl_alert_data_picker_layout, null);

		// Forces the content to span the full width the dialog window allows.
		rootView.setMinimumWidth(10000);

        final DatePicker dataPicker = (DatePicker) rootView.findViewById(R.id.data_picker);
        Button cancel = (Button) rootView.findViewById(R.id.btn_cancel);
        Button sure = (Button) rootView.findViewById(R.id.btn_sure);
        TextView titleView = (TextView) rootView.findViewById(R.id.btn_title);

        // A null title hides the title row rather than leaving it blank.
        if(title != null){
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }else {
            titleView.setVisibility(View.GONE);
        }

        dataPicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

		// The divider color applies only when the inflated picker is a CustomDatePicker; otherwise
		// the cast throws, the exception is printed and the picker keeps its default look.
		try {
			((CustomDatePicker)dataPicker).setDividerColor(Color.LTGRAY);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Shifts the caller's 1-based month to the picker's 0-based one, so month 3 becomes index
		// 2.
		dataPicker.init(year, month-1, day, new OnDateChangedListener() {
			
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				if(limitLDate){
					if(isDateAfter(view)){
						Calendar today = Calendar.getInstance();
						// Re-init passes this same listener so later changes are still checked;
						// Calendar months are already 0-based, so no shift is needed here.
						view.init(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), this);
					}
				}
			}
		});
		
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		sure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mEmptyListener != null){
					// Adds 1 back so the listener gets a 1-based month; the dialog closes whether
					// or not a listener was given.
					mEmptyListener.onSure(dataPicker.getYear(), dataPicker.getMonth()+1, dataPicker.getDayOfMonth());
				}
				dlg.dismiss();
			}
		});

		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		lp.x = 0;
		lp.y = -1000;
		lp.gravity = Gravity.BOTTOM;
		dlg.onWindowAttributesChanged(lp);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(rootView);
		dlg.show();
		return dlg;
	}

	public interface OnSelectListener {
		void onSure(int year, int month, int day);
	}

	/**
	 * Same flow as the titled showAlert without a title, using another layout and BLCommonUtils
	 * for the divider color.
	 */
	public static Dialog showMBoxAlert(Context contex, final boolean limitLDate,int year, int month, int day, final OnSelectListener mEmptyListener) {

		final Dialog dlg = new Dialog(contex, R.style.MMTheme_DataSheet);
		LayoutInflater inflater = (LayoutInflater) contex
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout rootView = (LinearLayout) inflater.inflate(
				R.layout.mbox_alert_data_picker_layout, null);

		rootView.setMinimumWidth(10000);

		final DatePicker dataPicker = (DatePicker) rootView.findViewById(R.id.data_picker);
		Button cancel = (Button) rootView.findViewById(R.id.btn_cancel);
		Button sure = (Button) rootView.findViewById(R.id.btn_sure);

		BLCommonUtils.setDatePickerDividerColor(dataPicker);
		dataPicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		dataPicker.init(year, month-1, day, new OnDateChangedListener() {

			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
									  int dayOfMonth) {
				if(limitLDate){
					if(isDateAfter(view)){
						Calendar today = Calendar.getInstance();
						view.init(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), this);
					}
				}
			}
		});

		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		sure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mEmptyListener != null){
					mEmptyListener.onSure(dataPicker.getYear(), dataPicker.getMonth()+1, dataPicker.getDayOfMonth());
				}
				dlg.dismiss();
			}
		});

		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		lp.x = 0;
		lp.y = -1000;
		lp.gravity = Gravity.BOTTOM;
		dlg.onWindowAttributesChanged(lp);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(rootView);
		dlg.show();
		return dlg;
	}

	/**
	 * Private, so the class cannot be instantiated and only its static helpers are used.
	 */
	private BLDatePickerAlert() {

	}
}
