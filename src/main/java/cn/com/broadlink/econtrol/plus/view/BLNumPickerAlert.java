/*
 * Bottom-anchored dialog with a single number picker. The resource-id overload resolves the title
 * string and delegates. The main overload inflates the layout, sets the range and start value, and
 * wires the cancel and confirm buttons. Only confirm reports a value, read from the picker at
 * click time; cancel or a touch outside closes the dialog without a callback.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;

public class BLNumPickerAlert {
	/**
	 * Static helpers only; no instances are made.
	 */
	private BLNumPickerAlert() {
	}

	public static Dialog showAlert(Context context, int titleStringId, final int value, final int minValue, final int maxValue, 
			final OnSelectListener onSelectListener) {
		return showAlert(context, context.getResources().getString(titleStringId), value, minValue, maxValue, onSelectListener);
	}
	
	/**
	 * 
	 * @param context
	 * @param titleStr
	 * @param value NumberPickerView 初始值
	 * @param minValue
	 * @param maxValue
	 * @param onSelectListener
	 * @return
	 */
	public static Dialog showAlert(final Context context, final String titleStr, final int value, 
			final int minValue, final int maxValue, final OnSelectListener onSelectListener) {
		final Dialog dlg = new Dialog(context, R.style.MMTheme_DataSheet);
		// 得到加载view
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout view = (LinearLayout) layoutInflater.inflate(R.layout.bl_alert_num_picker_layout, null);
		// A minimum width far beyond any screen makes the content request as much width as the
		// window allows.
		view.setMinimumWidth(10000);
		final BLNumberPicker numPicker = (BLNumberPicker) view.findViewById(R.id.min_picker);
		Button cancelBtn = (Button) view.findViewById(R.id.btn_cancel);
		Button sureButton = (Button) view.findViewById(R.id.btn_sure);
		TextView btnText = (TextView) view.findViewById(R.id.btn_title); 
		// Only null hides the title; an empty string leaves an empty title view visible.
		if (titleStr != null) {
			btnText.setText(titleStr);
			btnText.setVisibility(View.VISIBLE);
		}else {
			btnText.setVisibility(View.GONE);
		}
		numPicker.setDividerColor(context.getResources().getColor(R.color.text_e1e1));
		numPicker.setDescendantFocusability(BLNumberPicker.FOCUS_BLOCK_DESCENDANTS);
		// The picker range is taken from the passed bounds.
		numPicker.setMinValue(minValue);
		// The bounds are set before the starting value, so that value is applied within the new
		// range.
		numPicker.setMaxValue(maxValue);
		numPicker.setValue(value);
		
		// 取消按钮
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		// 确定按钮
		sureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is optional; with null the button just closes the dialog.
				if (onSelectListener != null) {
					onSelectListener.onSure(numPicker.getValue());
				}
				dlg.dismiss();
			}
		});

		Window dlgWindow = dlg.getWindow();
		WindowManager.LayoutParams lp = dlgWindow.getAttributes();
		lp.x = 0; // 新位置X坐标
		lp.y = -1000; // 新位置Y坐标
		// Anchors the dialog to the bottom of the screen.
		lp.gravity = Gravity.BOTTOM;
		dlg.onWindowAttributesChanged(lp);
		// Tapping outside closes the dialog without calling the listener.
		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(view);
		dlg.show();
		// Returned already showing, so the caller can dismiss it.
		return dlg;
	}
	
	public interface OnSelectListener {
		/**
		 * 确定选择事件
		 * 
		 * @param value
		 */
		public void onSure(int value);
	}
}
