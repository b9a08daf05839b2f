/*
 * Hands each request to a shared pool thread that performs it with HttpURLConnection, so send
 * returns at once and the result arrives through the callback. The pool has no core threads, at
 * most five workers and no queue. When all five are busy, execute throws, and that exception
 * leaves send.
 */
package com.linecorp.common.android.growthy.httpclient;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class is Http content engine for android.
 * It runs each request on a pooled thread using HttpURLConnection.
 */
public class HttpClientImplHttpUrlConnection implements IHttpClientImpl {

    private static final String TAG = HttpClientImplHttpUrlConnection.class.getSimpleName();
    /**
     * Idle threads end after 120 seconds. The SynchronousQueue makes a task run only if a free or
     * new thread takes it at once.
     */
    protected static ExecutorService ex = new ThreadPoolExecutor(0, 5, 120L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());

    @Override
    public void send(String reqMethod, boolean isHttps, String reqUrl, Map<String, String> param, Map<String, String> prop, String requestBody, HttpClient.Response callback, int connectionTimerMillis, int readTimerMillis) throws Exception {
        // Passes the timeouts through unchanged, and null as the socket-factory argument.
        ex.execute(new HttpClientThreadHttpUrlConnection(reqMethod,isHttps,reqUrl,param,prop,requestBody,callback,connectionTimerMillis,readTimerMillis,null));

    }
}
