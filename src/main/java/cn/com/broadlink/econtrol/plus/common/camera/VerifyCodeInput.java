/*
 * Builds, in code, a dialog that asks for a device verification code and passes the entered text
 * to a listener. One static field holds the current dialog: building a new one first dismisses any
 * earlier one, and each close path clears the field. The method only creates the dialog, so the
 * caller must call show on the instance it returns.
 */
package cn.com.broadlink.econtrol.plus.common.camera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.videogo.util.Utils;

public class VerifyCodeInput {

	/**
	 * Called once per confirmation with the raw field text, which may be empty. It is not called
	 * on cancel or back.
	 */
	public interface VerifyCodeInputListener {
		public void onInputVerifyCode(String verifyCode);
	}

	/**
	 * dialog
	 */
	private static AlertDialog mPasswordDialog = null;

	public static AlertDialog VerifyCodeInputDialog(Context mContext,
			final VerifyCodeInputListener listener) {
		// Dismisses a dialog still showing from an earlier call before its reference is replaced.
		dismissPopDialog(mPasswordDialog);
		mPasswordDialog = null;

		final LinearLayout llToast = new LinearLayout(mContext);
		llToast.setId(1);
		FrameLayout.LayoutParams toastLayout = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		llToast.setOrientation(LinearLayout.VERTICAL);
		llToast.setLayoutParams(toastLayout);

		TextView tvTitle = new TextView(mContext);
		tvTitle.setId(2);
		LinearLayout.LayoutParams toastTextParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		toastTextParam.gravity = Gravity.CENTER_HORIZONTAL;
		toastTextParam.leftMargin = Utils.dip2px(mContext, 10);
		toastTextParam.rightMargin = Utils.dip2px(mContext, 10);
		tvTitle.setGravity(Gravity.CENTER);
		tvTitle.setTextColor(Color.rgb(0x00, 0x00, 0x00));
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		llToast.addView(tvTitle, toastTextParam);

		final EditText newPassword = new EditText(mContext);
		// Input is capped at 16 characters, masked as password text and kept to one line.
		InputFilter[] filter = new InputFilter[] { new InputFilter.LengthFilter(16) };
		newPassword.setFilters(filter);
		LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		textParam.leftMargin = Utils.dip2px(mContext, 10);
		textParam.rightMargin = Utils.dip2px(mContext, 10);
		newPassword.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		newPassword.setSingleLine(true);
		newPassword
				.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
						| InputType.TYPE_CLASS_TEXT);
		llToast.addView(newPassword, textParam);

		TextView tvContent = new TextView(mContext);
		tvContent.setId(4);
		LinearLayout.LayoutParams toastTextParamContent = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		toastTextParamContent.gravity = Gravity.CENTER_HORIZONTAL;
		toastTextParamContent.leftMargin = Utils.dip2px(mContext, 10);
		toastTextParamContent.rightMargin = Utils.dip2px(mContext, 10);
		tvContent.setGravity(Gravity.CENTER);
		tvContent.setTextColor(Color.rgb(0x00, 0x00, 0x00));
		tvContent.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		llToast.addView(tvContent, toastTextParamContent);

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

		tvTitle.setText("");
		tvContent
				.setText("您的视频已加密，请输入密码进行查看，初始密码为机身标签上的验证码，如果没有验证码，请输入ABCDEF（密码区分大小写）");

		builder.setTitle("请输入设备验证码");
		builder.setView(llToast);
		// The positive slot carries the cancel label and only closes the dialog; the negative slot
		// carries OK and submits.
		builder.setPositiveButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						closePasswordDialog();
					}
				});
		// Back press or other cancellation also clears the static reference, so a later call never
		// holds a stale dialog.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				closePasswordDialog();
			}
		});
		builder.setNegativeButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// The text is read before dismissal. The field is cleared before the
						// listener runs, so a listener that builds a new dialog keeps its
						// reference.
						String verifyCode = newPassword.getText().toString();
						dismissPopDialog(mPasswordDialog);
						mPasswordDialog = null;
						listener.onInputVerifyCode(verifyCode);
					}
				});
		mPasswordDialog = builder.create();
		// The keyboard starts hidden, and the window resizes when the keyboard appears.
		mPasswordDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		return mPasswordDialog;
	}

	/**
	 * Leaves a dialog alone if it isn't showing and ignores any exception thrown by dismiss.
	 */
	private static void dismissPopDialog(AlertDialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
		}
	}

	private static void closePasswordDialog() {
		// Does nothing when no dialog is tracked.
		if (mPasswordDialog == null) {
			return;
		}
		dismissPopDialog(mPasswordDialog);
		mPasswordDialog = null;
	}
}
