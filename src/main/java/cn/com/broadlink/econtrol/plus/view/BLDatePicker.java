/*
 * Date picker with the year column hidden and compact columns. Construction blocks child focus and
 * hides the picker whose range exceeds 60. A one-time pre-draw pass then walks the inner layout
 * and gives every NumberPicker a fixed 33dp width with a 5dp right gap.
 */
package cn.com.broadlink.econtrol.plus.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class BLDatePicker extends DatePicker {

    public BLDatePicker(Context context) {
        super(context);
        init();
    }

    public BLDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BLDatePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init(){
    	// Keeps the inner pickers' text fields from taking focus.
    	setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    	showYear(false);
    	getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
    		@Override
    		public boolean onPreDraw() {
    			// Removes itself first so the resizing runs only before the first draw; returning
    			// false cancels that draw so the next one uses the new layout params.
    			getViewTreeObserver().removeOnPreDrawListener(this);
    			initLp((ViewGroup) BLDatePicker.this.getChildAt(0));
    			return false;
    		}
    	});
    }
    
    public void showYear(boolean isShow){
    	// Walks two levels down the first child to reach the row holding the column pickers; the
    	// casts assume exactly that nesting.
    	for(int i = 0; i< ((ViewGroup)((ViewGroup)getChildAt(0)).getChildAt(0)).getChildCount();i++){
    		View view = ((ViewGroup)((ViewGroup)getChildAt(0)).getChildAt(0)).getChildAt(i);
    		if(view instanceof NumberPicker){
    			NumberPicker numPicker = (NumberPicker)view;
    			// 年份选择器的取值范围远大于月和日
    			if(numPicker.getMaxValue() - numPicker.getMinValue()>60){
    				numPicker.setVisibility(isShow ? View.VISIBLE : View.GONE);
    			}
    		}
    	}
    }
    
    /**
     * Recurses through nested LinearLayouts; views that are neither NumberPicker nor LinearLayout
     * are left unchanged.
     */
    private void initLp(View v) {
        if (v instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) v;
            View child;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    child = viewGroup.getChildAt(i);
                    if (child instanceof NumberPicker) {
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dip2px(33), LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.leftMargin=0;
                            layoutParams.rightMargin=dip2px(5);
                            child.setLayoutParams(layoutParams);
                    } else if (child instanceof LinearLayout) {
                    	initLp(child);
                    } 
            }
        }
}

private int dip2px(float dpValue) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to nearest: 33dp at density 1.5 gives 49.5 + 0.5 =
        // 50 px.
        return (int) (dpValue * scale + 0.5f);
}
}
