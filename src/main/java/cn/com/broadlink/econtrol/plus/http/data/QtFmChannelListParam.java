package cn.com.broadlink.econtrol.plus.http.data;

/**
 * Asks the QingTing FM service for one page of the radio stations of a category; the same fields
 * as a channel list request.
 */
public class QtFmChannelListParam extends MS1QtFmChannelListParam {
}
