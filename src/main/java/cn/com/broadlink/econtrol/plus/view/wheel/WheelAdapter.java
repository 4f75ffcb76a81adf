package cn.com.broadlink.econtrol.plus.view.wheel;

/**
 * Wheel adapter interface
 */
public interface WheelAdapter {

    /**
     * Gets items count
     * 
     * @return the count of wheel items
     */
    int getItemsCount();

    /**
     * Gets max length that can be returned by getItem
     *
     * @return the max length that can be returned by getItem
     */
    int getMaximumLength();

    /**
     * Gets a wheel item by index.
     * 
     * @param index
     *            the item index
     * @return the wheel item text or null
     */
    String getItem(int index);
}
