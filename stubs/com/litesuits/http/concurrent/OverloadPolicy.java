/*
 * Stand-in for lite-http (com.litesuits.http), which no registry serves: the members the image
 * library calls, doing real HTTP with HttpURLConnection.
 */
package com.litesuits.http.concurrent;

/** What happens to a request when the waiting queue is full. */
public enum OverloadPolicy {
    DiscardNewTaskInQueue,
    DiscardOldTaskInQueue
}
