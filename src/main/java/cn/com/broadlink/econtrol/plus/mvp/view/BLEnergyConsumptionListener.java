/*
 * Declares an empty marker interface with no methods for implementers to provide.
 */
package cn.com.broadlink.econtrol.plus.mvp.view;

public interface BLEnergyConsumptionListener {
}
