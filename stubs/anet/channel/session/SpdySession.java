/*
 * Stand-in for anet.channel.session.SpdySession of the outside network library that
 * anet/channel/session/PingTimeoutTask.java belongs to (no registry serves it): a session that
 * waits for ping answers, is told of events and can be closed.
 */
package anet.channel.session;

import anet.channel.entity.EventType;
import anet.channel.statist.SessionStatistic;

public class SpdySession {

    /** Set while a ping is sent and not yet answered. */
    volatile boolean pingUnRcv;

    final String seq;

    final SessionStatistic sessionStat = new SessionStatistic();

    volatile EventType lastEvent;

    volatile boolean closed;

    public SpdySession(String seq) {
        this.seq = seq;
    }

    /** The library's accessor that hands an event to the session. */
    static void access$5500(SpdySession session, EventType event) {
        session.lastEvent = event;
    }

    public void close() {
        closed = true;
    }
}
