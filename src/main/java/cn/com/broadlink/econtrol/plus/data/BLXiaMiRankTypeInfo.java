package cn.com.broadlink.econtrol.plus.data;

/**
 * One rank type in a XiaMi rank list reply.
 */
public class BLXiaMiRankTypeInfo {
}
