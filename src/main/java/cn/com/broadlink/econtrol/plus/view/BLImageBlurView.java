/*
 * ImageView subclass adding no behavior; its three constructors pass their arguments straight to
 * ImageView for use from code or XML.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BLImageBlurView extends ImageView {

	public BLImageBlurView(Context context){
		super(context);
	}
	public BLImageBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	public BLImageBlurView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
