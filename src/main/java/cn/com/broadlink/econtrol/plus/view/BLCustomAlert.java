/*
 * Builds and shows a centered, outside-cancelable dialog from any layout, letting the caller wire
 * the inflated views first.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import cn.com.broadlink.econtrol.plus.R;

public class BLCustomAlert {

	public static Dialog showAlert(Context contex, int layout, final InflatCallback callback) {
		final Dialog dlg = new Dialog(contex, R.style.BLTheme_Dialog);

		LayoutInflater inflater = (LayoutInflater) contex.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = inflater.inflate(layout, null);

		// A minimum far above any screen width makes the content fill the width the dialog window
		// allows.
		rootView.setMinimumWidth(10000);

		// Runs before setContentView and show, so nothing is on screen yet.
		callback.onInflat(rootView,dlg);

		WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
		lp.x = 0;
		lp.gravity = Gravity.CENTER;
		dlg.onWindowAttributesChanged(lp);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(rootView);

		dlg.show();
		return dlg;
	}

	public interface InflatCallback {
		public void onInflat(View rootView, Dialog dlg);
	}

}
