/*
 * A plain GridView subclass with the three standard view constructors, so it can be named in
 * layouts and found by LoadMoreGridViewContainer as its first child.
 */
package cn.com.broadlink.econtrol.plus.pull.loadmore;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid held by LoadMoreGridViewContainer.
 */
public class LoadMoreGridViewWithHeaderAndFooter extends GridView {

    public LoadMoreGridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public LoadMoreGridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadMoreGridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
