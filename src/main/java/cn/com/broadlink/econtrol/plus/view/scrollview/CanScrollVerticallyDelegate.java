/*
 * Asks whether content can still scroll vertically in a given direction.
 */
package cn.com.broadlink.econtrol.plus.view.scrollview;

public interface CanScrollVerticallyDelegate {

    boolean canScrollVertically(int direction);
}
