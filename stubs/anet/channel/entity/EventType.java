/*
 * Stand-in for anet.channel.entity.EventType of the outside network library that
 * anet/channel/session/PingTimeoutTask.java belongs to (no registry serves it): a session event.
 */
package anet.channel.entity;

public enum EventType {
    DATA_TIMEOUT
}
