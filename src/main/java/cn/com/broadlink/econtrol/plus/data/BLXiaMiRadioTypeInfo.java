package cn.com.broadlink.econtrol.plus.data;

/**
 * One radio type in a XiaMi radio list reply.
 */
public class BLXiaMiRadioTypeInfo {
}
