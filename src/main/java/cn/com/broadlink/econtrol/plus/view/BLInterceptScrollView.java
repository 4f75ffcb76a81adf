/*
 * ScrollView whose onInterceptTouchEvent always returns false, so it never takes a gesture away
 * from a child and scrolls only on touches no child consumes.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class BLInterceptScrollView extends ScrollView {
	public BLInterceptScrollView(Context context) {
		super(context);
	}

	public BLInterceptScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BLInterceptScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return false;
	}
}
