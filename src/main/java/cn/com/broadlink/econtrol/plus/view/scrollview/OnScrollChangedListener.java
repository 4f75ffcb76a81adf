/*
 * Callback receiving the new and previous scroll Y plus the maximum Y.
 */
package cn.com.broadlink.econtrol.plus.view.scrollview;

public interface OnScrollChangedListener {

    void onScrollChanged(int y, int oldY, int maxY);
}
