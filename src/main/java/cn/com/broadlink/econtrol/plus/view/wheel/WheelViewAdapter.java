package cn.com.broadlink.econtrol.plus.view.wheel;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel item views adapter interface
 */
public interface WheelViewAdapter {

    /**
     * Gets items count
     * 
     * @return the count of wheel items
     */
    public int getItemsCount();

    /**
     * Gets a wheel item view by index.
     * 
     * @param index
     *            the item index
     * @param convertView
     *            the old view to reuse if possible
     * @param parent
     *            the parent that this view will eventually be attached to
     * @return the wheel item text view
     */
    public View getItem(int index, View convertView, ViewGroup parent);

    /**
     * Get empty item text view
     * @param convertView
     *            the old view to reuse if possible
     * @param parent
     *            the parent that this view will eventually be attached to
     * @return the empty item view
     */
    public View getEmptyItem(View convertView, ViewGroup parent);

    /**
     * Register view observer
     * 
     * @param observer
     *            the view observer
     */
    public void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregister view observer
     * 
     * @param observer
     *            the view observer
     */
    public void unregisterDataSetObserver(DataSetObserver observer);

}
