/*
 * A RelativeLayout base whose subclasses must supply entry and exit hooks taking arbitrary
 * arguments; the exit hook also returns a string-keyed result map.
 */
package cn.com.broadlink.econtrol.plus.activity.product.configView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.Map;

public abstract class CardViewPage extends RelativeLayout {
    /**
     * A public flag that starts false; nothing in this class reads or changes it afterwards.
     */
    public volatile boolean isDoWorkStatus;

    public CardViewPage(Context context) {
        this(context,null);
    }

    public CardViewPage(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public CardViewPage(Context context, AttributeSet attrs,int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        isDoWorkStatus = false;
    }

    public abstract Map<String,Object> onOut(Object ...args);

    public abstract void onIn(Object ...args);

}
