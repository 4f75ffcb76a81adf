/*
 * Builds a dropdown list popup for a title bar and places it next to the view that opens it. A
 * caller gets a helper from creater and builds a PopupWindow from a list of strings or from any
 * adapter. It then passes that popup and the trigger view to showPopupView, which opens the popup,
 * or closes it if it is already open. Tapping an item passes the click to the caller's listener
 * and then closes the popup. The popup is a fixed 210-unit dip2px width wide, takes focus and
 * closes when the user touches outside it.
 */
package cn.com.broadlink.econtrol.plus.base.titlebar.helper;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.com.broadlink.econtrol.plus.R;
import cn.com.broadlink.econtrol.plus.adapter.TitleBarMoreAdapter;
import cn.com.broadlink.econtrol.plus.common.BLCommonUtils;
import cn.com.broadlink.econtrol.plus.view.OnSingleItemClickListener;

import java.util.List;

public class TitleBarPopupViewHelper {

    private Context mContext;

    private TitleBarPopupViewHelper(Context context) {
        mContext = context;
    }

    public static TitleBarPopupViewHelper creater(Context context) {
        return new TitleBarPopupViewHelper(context);
    }

    /**
     * Wraps the strings in an anonymous TitleBarMoreAdapter that returns the string at each
     * position as that row's text, so rows keep the list's order.
     */
    public PopupWindow createListPopupView(final List<String> data, OnSingleItemClickListener onSingleItemClickListener) {
        TitleBarMoreAdapter adapter = new TitleBarMoreAdapter<String>(mContext, data) {
            @Override
            protected String text(int position) {
                return data.get(position);
            }
        };
        return createListPopupView(adapter, onSingleItemClickListener);
    }

    public PopupWindow createListPopupView(BaseAdapter adapter, final OnSingleItemClickListener onSingleItemClickListener) {
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.title_bar_more_listview_layout, null);

        // Only the width is fixed here; createPopupView sets the height to wrap the list's
        // content.
        final PopupWindow popupWindow = createPopupView(contentView, BLCommonUtils.dip2px(mContext, 210));

        ListView lv = (ListView) contentView.findViewById(R.id.more_list_view);
        // The caller's listener may be null, and the popup is dismissed after every item click
        // either way.
        lv.setOnItemClickListener(new OnSingleItemClickListener() {
            @Override
            public void doOnClick(AdapterView<?> parent, View view, int position, long id) {
                if (onSingleItemClickListener != null) {
                    onSingleItemClickListener.onItemClick(parent, view, position, id);
                }
                popupWindow.dismiss();
            }
        });

        lv.setAdapter(adapter);

        return popupWindow;
    }

    /**
     * Toggles the popup. A null popup is ignored, an open popup is dismissed, and a closed one is
     * shown at screen coordinates taken from the trigger view.
     */
    public void showPopupView(PopupWindow popupWindow, View triggerView) {
        if (popupWindow == null) {
            return;
        }
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            int[] location = new int[2];
            triggerView.getLocationOnScreen(location);
            // The left edge is the trigger's x minus the popup width plus the 45-unit offset, and
            // the top is the trigger's y plus the 40-unit offset. For example, with the trigger at
            // x 1000 px, a popup 600 px wide and a 45-unit offset of 135 px, the popup's left edge
            // lands at 535 px.
            popupWindow.showAtLocation(triggerView, Gravity.NO_GRAVITY, location[0] - popupWindow.getWidth()
                     + BLCommonUtils.dip2px(mContext, 45), location[1] + BLCommonUtils.dip2px(mContext, 40));
        }
    }

    /**
     * Setting a background drawable matters here: on older Android versions a PopupWindow without
     * one does not close on an outside touch or on the back key, even when outside-touchable is
     * set.
     */
    private PopupWindow createPopupView(View contentView, int width) {
        // 创建一个PopuWidow对象
        PopupWindow popupWindow = new PopupWindow(contentView, width, LayoutParams.WRAP_CONTENT);

        // 使其聚集
        popupWindow.setFocusable(true);
        // 设置允许在外点击消失
        popupWindow.setOutsideTouchable(true);

        // 设置背景
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // 设置PopupWindow退出事件
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });

        return popupWindow;
    }
}
