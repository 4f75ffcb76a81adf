/*
 * Stand-in for anet.channel.statist.SessionStatistic of the outside network library that
 * anet/channel/session/PingTimeoutTask.java belongs to: what is recorded of one session.
 */
package anet.channel.statist;

public class SessionStatistic {

    public String closeReason;
}
