/*
 * Stand-in for lite-http (com.litesuits.http), which no registry serves: the members the image
 * library calls, doing real HTTP with HttpURLConnection.
 */
package com.litesuits.http;

import android.content.Context;

import com.litesuits.http.concurrent.OverloadPolicy;
import com.litesuits.http.concurrent.SchedulePolicy;
import com.litesuits.http.data.NameValuePair;
import com.litesuits.http.listener.GlobalHttpListener;
import com.litesuits.http.request.param.CacheMode;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.request.query.JsonQueryBuilder;

import java.util.ArrayList;
import java.util.List;

/** Settings of a LiteHttp client; create() builds the client. Requests run on the caller's thread. */
public class HttpConfig {

    final Context context;
    /**
     * LiteHttp.perform reads none of detectNetwork, disableNetworkFlags, the queue and concurrency
     * sizes, the two policies, the memory-cache size, the cache expiry, the query builder,
     * debugged or doStatistics, so setting them changes nothing here; in lite-http they drive
     * network detection, the request scheduler, the memory cache, logging and statistics.
     */
    boolean detectNetwork;
    int disableNetworkFlags;
    int socketTimeout = 20000;
    int connectTimeout = 20000;
    int retrySleepMillis;
    int defaultMaxRetryTimes;
    /**
     * Redirects are only switched on or off: any positive count lets HttpURLConnection follow them
     * up to its own limit, and 0 turns them off, whereas lite-http counts redirects against this
     * number.
     */
    int defaultMaxRedirectTimes = 5;
    int waitingQueueSize;
    int concurrentSize;
    SchedulePolicy schedulePolicy;
    OverloadPolicy overloadPolicy;
    long maxMemCacheBytesSize;
    CacheMode defaultCacheMode = CacheMode.NetOnly;
    long defaultCacheExpireMillis;
    JsonQueryBuilder defaultModelQueryBuilder;
    HttpMethods defaultHttpMethod = HttpMethods.Get;
    List<NameValuePair> commonHeaders = new ArrayList<NameValuePair>();
    String defaultCharSet = "utf-8";
    String userAgent;
    GlobalHttpListener globalHttpListener;
    boolean debugged;
    boolean doStatistics;

    HttpConfig(Context context) {
        this.context = context;
    }

    public HttpConfig setDetectNetwork(boolean detectNetwork) {
        this.detectNetwork = detectNetwork;
        return this;
    }

    public HttpConfig setDisableNetworkFlags(int disableNetworkFlags) {
        this.disableNetworkFlags = disableNetworkFlags;
        return this;
    }

    public HttpConfig setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
        return this;
    }

    public HttpConfig setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public HttpConfig setRetrySleepMillis(int retrySleepMillis) {
        this.retrySleepMillis = retrySleepMillis;
        return this;
    }

    public HttpConfig setDefaultMaxRetryTimes(int defaultMaxRetryTimes) {
        this.defaultMaxRetryTimes = defaultMaxRetryTimes;
        return this;
    }

    public HttpConfig setDefaultMaxRedirectTimes(int defaultMaxRedirectTimes) {
        this.defaultMaxRedirectTimes = defaultMaxRedirectTimes;
        return this;
    }

    public HttpConfig setWaitingQueueSize(int waitingQueueSize) {
        this.waitingQueueSize = waitingQueueSize;
        return this;
    }

    public HttpConfig setConcurrentSize(int concurrentSize) {
        this.concurrentSize = concurrentSize;
        return this;
    }

    public HttpConfig setSchedulePolicy(SchedulePolicy schedulePolicy) {
        this.schedulePolicy = schedulePolicy;
        return this;
    }

    public HttpConfig setOverloadPolicy(OverloadPolicy overloadPolicy) {
        this.overloadPolicy = overloadPolicy;
        return this;
    }

    public HttpConfig setMaxMemCacheBytesSize(long maxMemCacheBytesSize) {
        this.maxMemCacheBytesSize = maxMemCacheBytesSize;
        return this;
    }

    public HttpConfig setDefaultCacheMode(CacheMode defaultCacheMode) {
        this.defaultCacheMode = defaultCacheMode;
        return this;
    }

    public HttpConfig setDefaultCacheExpireMillis(long defaultCacheExpireMillis) {
        this.defaultCacheExpireMillis = defaultCacheExpireMillis;
        return this;
    }

    public HttpConfig setDefaultModelQueryBuilder(JsonQueryBuilder defaultModelQueryBuilder) {
        this.defaultModelQueryBuilder = defaultModelQueryBuilder;
        return this;
    }

    public HttpConfig setDefaultHttpMethod(HttpMethods defaultHttpMethod) {
        this.defaultHttpMethod = defaultHttpMethod;
        return this;
    }

    public HttpConfig setCommonHeaders(List<NameValuePair> commonHeaders) {
        this.commonHeaders = commonHeaders;
        return this;
    }

    public HttpConfig setDefaultCharSet(String defaultCharSet) {
        this.defaultCharSet = defaultCharSet;
        return this;
    }

    public HttpConfig setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public HttpConfig setGlobalHttpListener(GlobalHttpListener globalHttpListener) {
        this.globalHttpListener = globalHttpListener;
        return this;
    }

    public HttpConfig setDebugged(boolean debugged) {
        this.debugged = debugged;
        return this;
    }

    public HttpConfig setDoStatistics(boolean doStatistics) {
        this.doStatistics = doStatistics;
        return this;
    }

    public LiteHttp create() {
        return new LiteHttp(this);
    }
}
