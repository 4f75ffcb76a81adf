/*
 * Shows a list dialog through BLCustomAlert. The inflate callback fills a ListView from the item
 * strings, reports the clicked position to the caller and closes the dialog, then fills in the
 * message and title.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.adapter.common.CommonAdapter;
import cn.com.broadlink.econtrol.plus.adapter.common.ViewHolder;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;

/**
 * 自定义集合弹框
 * 
 */
public class BLListBtnAlert {
	/**
	 * Static helpers only; no instances are made.
	 */
	private BLListBtnAlert() {
	}

	public interface OnItemClickLister {
		/**
		 * 列表条目点击事件
		 * 
		 * @param index
		 */
		public void onClick(int index);
	}

	/**
	 * @param title
	 *            标题
	 * @param msg
	 *            信息
	 * @param items
	 *            选项
	 * @param alertDo
	 *            选择事件处理器
	 */
	public static Dialog showAlert(final Context context, final String title, final String msg,
			final String[] items, final OnItemClickLister alertDo) {
		// Returns whatever dialog BLCustomAlert builds for this layout; the views are wired inside
		// its inflate callback.
		return BLCustomAlert.showAlert(context, R.layout.bl_list_btn_alert_layout, new BLCustomAlert.InflatCallback() {
			@Override
			public void onInflat(View v, final Dialog dlg) {
				final ListView list = (ListView) v.findViewById(R.id.dialog_list);
				list.setAdapter(new CommonAdapter<String>(context, BLCommonUtils.stringsToList(items),
						R.layout.bl_dialog_listview_item_layout) {
					@Override
					public void convert(ViewHolder helper, String item) {
						helper.setText(R.id.popup_text, item, context.getResources().getColor(R.color.sp_title_blue), -1);
					}
				});
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The listener gets the zero-based index into items before the dialog is
						// dismissed, so it runs while the dialog is still showing.
						alertDo.onClick(position);
						dlg.dismiss();
						list.requestFocus();
					}
				});

				((TextView) v.findViewById(R.id.dialog_msg)).setText(msg);
				TextView tv_title = (TextView) v.findViewById(R.id.dialog_title);
				// A null or empty title hides the title view, while the message is set as given.
				tv_title.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
				tv_title.setText(title);
			}
		});
	}
}
