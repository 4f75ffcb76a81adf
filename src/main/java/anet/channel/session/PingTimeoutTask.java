/*
 * Runnable that, when run, closes a SPDY session whose ping is still unanswered, first firing a
 * DATA_TIMEOUT event and recording "ping time out" as the close reason; if the ping was answered,
 * it does nothing.
 */
package anet.channel.session;

import anet.channel.entity.EventType;
import anet.channel.util.Logger;

final class PingTimeoutTask implements Runnable {
    final SpdySession session;

    PingTimeoutTask(SpdySession spdySession) {
        session = spdySession;
    }

    @Override
    public final void run() {
        if (session.pingUnRcv) {
            Logger.d("awcn.TnetSpdySession", "send msg time out!", session.seq, "pingUnRcv:", session.pingUnRcv);
            try {
                SpdySession.access$5500(session, EventType.DATA_TIMEOUT);
                if (session.sessionStat != null) {
                    session.sessionStat.closeReason = "ping time out";
                }
                session.close();
            } catch (Exception e) {
                // Failures while reporting or closing are only printed and never leave run().
                e.printStackTrace();
            }
        }
    }
}
