package com.linecorp.common.android.growthy.httpclient;

import android.os.Build;

import com.linecorp.common.android.growthy.util.GLog;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * This is wrapper class to use HTTP-POST/GET.
 */
public class HttpClient {

    // Server mode
    // MODE_HTTPS = reqPort :443  and https
    // MODE_HTTP = reqPort :80  and http
    public static final boolean MODE_HTTPS = true;
    public static final boolean MODE_HTTP = false;

    private static final String TAG = HttpClient.class.getSimpleName();
    /**
     * Read on every request, so a change made through setConnectionTimeout applies to later sends
     * only.
     */
    protected static int connectionTOMillis = 5000;
    protected static int readTOMillis = 10000;

    /**
     * Created lazily and then reused; the check and the assignment are not synchronized, so two
     * first calls made at once may each build an instance.
     */
    private static  IHttpClientImpl httpClientImpl = null;

    public interface Response{

        /**
         * This method will be called when the request finishes, successfully or not.
         *
         * @param res  inputstream of the response.
         * @param resCode  http response code
         * @param e  exception if it happen
         */
        void onResponse(InputStream res, int resCode, Exception e);
    }

    /**
     * set connection timout.
     *
     * @param iMillis timeout (milisecond)
     */
    public static void setConnectionTimeout(int iMillis) {
        connectionTOMillis = iMillis;
    }

    /**
     * set read timout.
     *
     * @param iMillis timeout (milisecond)
     */
    public static void setReadTimeout(int iMillis) {
        readTOMillis = iMillis;
    }


    private static IHttpClientImpl getHttpClientImpl() {
        // API level 8 and below use the Apache client; every later level uses HttpURLConnection.
        if (Build.VERSION.SDK_INT <= 8) {
            if (httpClientImpl == null) {
                httpClientImpl = new HttpClientImplApacheHttpClient();
            }
            return httpClientImpl;
        }else{
            if (httpClientImpl == null) {
                httpClientImpl = new HttpClientImplHttpUrlConnection();
            }
            return httpClientImpl;
        }
    }

    /**
     * Send POST request in another thread and get respond asynchronously.
     *
     * @param isHttps   isHttps(https or http)
     * @param reqUrl    request URL
     * @param param     GET parameters. (set null if you don't use)
     * @param prop      Http header property
     * @param requestbody  HTTP POST parameters. (set null if you don't use)
     * @param callback  this method run when callback is respond.
     */
    public static void aSyncPost(boolean isHttps,
                                  String reqUrl,
                                  Map<String, String> param,
                                  Map<String, String> prop,
                                  String requestbody,
                                  Response callback) {

        // Runs on the caller's thread, and the request itself runs on a pool thread inside send.
        IHttpClientImpl httpClient = getHttpClientImpl();
        try {
            httpClient.send("POST",  isHttps,  reqUrl, param, prop, requestbody, callback, connectionTOMillis, readTOMillis );
        } catch (Exception e) {
            GLog.e(TAG, "aSyncPost " + e.getLocalizedMessage(), e);
            if (callback != null) {
                // 600 marks a failure to dispatch the request, for example when the pool rejects
                // it, so no HTTP status was received.
                callback.onResponse(null, 600, e);
            }
        }
    }


    /**
     * Send GET request in another thread and get respond asynchronously.
     *
     * @param isHttps   isHttps(https or http)
     * @param reqUrl    request URL
     * @param param     GET parameters. (set null if you don't use)
     * @param prop      Http header property
     * @param callback  this method run when callback is respond.
     */
    public static void aSyncGet(boolean isHttps,
                                 String reqUrl,
                                 Map<String, String> param,
                                 Map<String, String> prop,
                                 Response callback) {

        // Same dispatch as aSyncPost but with no request body, so the connection is never opened
        // for output.
        IHttpClientImpl httpClient = getHttpClientImpl();
        try {
            httpClient.send("GET",  isHttps,  reqUrl, param, prop, null, callback, connectionTOMillis, readTOMillis );
        } catch (Exception e) {
            GLog.e(TAG, "aSyncGet " + e.getLocalizedMessage(), e);
            if (callback != null) {
                // Same 600 dispatch-failure code as aSyncPost.
                callback.onResponse(null, 600, e);
            }
        }
    }



    /**
     * Convert {@code Map} to QueryString.
     * You may use this method to convert {@code Map} to Query String for POST/GET wrapper
     *
     * @param map  parameters
     * @return Query string will be submitted to server
     */
    public static String mapToPostString(Map<String, String> map){

        // An empty map gives an empty string, and map order decides parameter order.
        StringBuilder queryString = new StringBuilder("");
        boolean isFirst = true;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (isFirst) {
                isFirst = false;
            } else {
                queryString.append("&");
            }

            // Keys are appended unencoded; only values pass through URLEncoder, so a key holding
            // '&' or '=' will split the string.
            queryString.append(entry.getKey()).append("=");
            try {
                // A null value here throws from URLEncoder, and the exception escapes this method.
                queryString.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return queryString.toString();
    }


}
