/*
 * Operations an adapter offers a drag-sortable grid: move, hide or remove items, and report count
 * and height.
 */
package cn.com.broadlink.econtrol.plus.view;

public interface DragGridViewBaseAdapter {
    public void reorderItems(int oldPosition, int newPosition);
    public void setHideItem(int hidePosition);
    public void removeItem(int removePosition);
    public int getCount();
    public int getItemHeight();
}
