/*
 * Stand-in for lite-http (com.litesuits.http), which no registry serves: the members the image
 * library calls, doing real HTTP with HttpURLConnection.
 */
package com.litesuits.http.concurrent;

/** Order in which waiting requests run. */
public enum SchedulePolicy {
    FirstInFistRun,
    LastInFirstRun
}
