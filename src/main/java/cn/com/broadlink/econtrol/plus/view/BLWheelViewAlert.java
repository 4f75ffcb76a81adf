/*
 * Pops up a bottom-anchored dialog holding a NumberPicker over a string list, with an optional
 * unit label. When the confirm button is tapped, it reports the chosen index to a
 * BLListAlert.OnItemClickLister. The dialog is already shown when it is returned, so callers get a
 * live handle they can dismiss.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import cn.com.broadlink.econtrol.plus.R;

public class BLWheelViewAlert {

    private BLWheelViewAlert() {
    }
    
    public static Dialog showAlert(final Context context, String[] items, int index, final BLListAlert.OnItemClickLister onItemClickLister) {
        return showAlert(context, items, null, index, onItemClickLister);
    }
    
    public static Dialog showAlert(final Context context, String[] items, String unit, int index, final BLListAlert.OnItemClickLister onItemClickLister) {
        final Dialog dlg = new Dialog(context, R.style.MMTheme_DataSheet);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.bl_alert_wheel_view_layout,
                null);
        // An oversized minimum width makes the content stretch to the full width of the dialog
        // window.
        layout.setMinimumWidth(10000);
        
        final NumberPicker wheelView = (NumberPicker) layout.findViewById(R.id.wheelview);
        if (!TextUtils.isEmpty(unit)) {
            TextView unitView = (TextView) layout.findViewById(R.id.unit_view);
            unitView.setVisibility(View.VISIBLE);
            unitView.setText(unit);
        }
        
        // Displayed values are set while the range is still the default 0..0, then the range grows
        // to match. An empty array makes setMaxValue(-1) throw, and a null one leaves the default
        // range in place.
        if (items != null) {
            wheelView.setDisplayedValues(items);
            wheelView.setMinValue(0);
            wheelView.setMaxValue(items.length - 1);
        }
        wheelView.setValue(index);
        //隐藏输入框
        wheelView.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        
        Button btnCancel = (Button) layout.findViewById(R.id.btn_cancel);
        Button btnSure = (Button) layout.findViewById(R.id.btn_sure);
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        
        // The reported value is an index into items, for example 2 for the third entry, not the
        // label text; cancel or an outside tap closes without calling the listener.
        btnSure.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onItemClickLister.onClick(wheelView.getValue());
                dlg.dismiss();
            }
        });
        
        // BOTTOM gravity pins the window to the screen bottom; the attributes are pushed through
        // onWindowAttributesChanged so the change takes effect.
        WindowManager.LayoutParams ll = dlg.getWindow().getAttributes();
        ll.x = 0;
        ll.y = -1000;
        ll.gravity = Gravity.BOTTOM;
        dlg.onWindowAttributesChanged(ll);
        dlg.setCanceledOnTouchOutside(true);
        // 设置布局
        dlg.setContentView(layout);
        
        dlg.show();
        
        return dlg;
    }
}
