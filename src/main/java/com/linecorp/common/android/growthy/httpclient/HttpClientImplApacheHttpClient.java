package com.linecorp.common.android.growthy.httpclient;

import com.linecorp.common.android.growthy.httpclient.apachehttpclientwrap.FixedSSLSocketFactoryForHttpClient;
import com.linecorp.common.android.growthy.httpclient.apachehttpclientwrap.HttpClientWrap;
import com.linecorp.common.android.growthy.util.GLog;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpVersion;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientImplApacheHttpClient implements  IHttpClientImpl {

    private static final String TAG = HttpClientImplApacheHttpClient.class.getSimpleName();
    /**
     * The SynchronousQueue holds no tasks, so a sixth request while five run is rejected, which
     * the caller reports as code 600; idle threads end after 120 seconds.
     */
    protected static ExecutorService ex = new ThreadPoolExecutor(0, 5, 120L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());

    private static SchemeRegistry schregForHttpClient = null;
    private static HttpParams paramsForHttpClient = null;

    @Override
    public void send(String reqMethod, boolean isHttps, String reqUrl, Map<String, String> param, Map<String, String> prop, String requestBody, HttpClient.Response callback, int connectionTimerMillis, int readTimerMillis) throws Exception {
        // A new connection manager is built on every send, so connections are never shared between
        // requests.
        ex.execute(new HttpClientThreadApacheHttpClient(reqMethod,isHttps,reqUrl,param,prop,requestBody,callback,getHttpClient(connectionTimerMillis,readTimerMillis) ));

    }

    private static synchronized HttpClientWrap getHttpClient(int cTimer, int rTimer) {
        // The registry is cached only once both schemes are registered, so a failed registration
        // is tried again on the next call.
        if (schregForHttpClient == null) {
            SchemeRegistry schreg = new SchemeRegistry();

            try {
                schreg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

                schreg.register(new Scheme("https", FixedSSLSocketFactoryForHttpClient.getInstance(), 443));
            } catch (Exception e) {
                GLog.e(TAG, "getHttpClient fail. " + e.getLocalizedMessage(), e);
                // Returning null hands the thread a null client.
                return null;
            }
            schregForHttpClient = schreg;
        }

        // Cached once; the timeouts are set on every call, so a change to HttpClient's timeouts
        // applies to later sends.
        if (paramsForHttpClient == null) {
            paramsForHttpClient = new BasicHttpParams();

            HttpProtocolParams.setContentCharset(paramsForHttpClient, "UTF-8");


            HttpProtocolParams.setVersion(paramsForHttpClient, HttpVersion.HTTP_1_1);
        }
        // Set the timeout in milliseconds until a connection is established.
        // The default value is zero, that means the timeout is not used.
        // Set the default socket timeout (SO_TIMEOUT) in milliseconds
        // which is the timeout for waiting for data.

        HttpConnectionParams.setSoTimeout(paramsForHttpClient, rTimer);
        HttpConnectionParams.setConnectionTimeout(paramsForHttpClient, cTimer);

        return new HttpClientWrap(
                new ThreadSafeClientConnManager(paramsForHttpClient, schregForHttpClient),
                paramsForHttpClient);
    }
}
