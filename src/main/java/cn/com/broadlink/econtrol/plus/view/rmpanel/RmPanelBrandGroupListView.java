package cn.com.broadlink.econtrol.plus.view.rmpanel;

import android.content.Context;
import android.util.AttributeSet;

import cn.com.broadlink.econtrol.plus.view.AcBrandGroupListView;

/**
 * The grouped brand list of a custom panel: the same grouped list as AcBrandGroupListView (its
 * OnItemClickListener and GroupAdapter serve here too).
 */
public class RmPanelBrandGroupListView extends AcBrandGroupListView {

    public RmPanelBrandGroupListView(Context context) {
        super(context);
    }

    public RmPanelBrandGroupListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
