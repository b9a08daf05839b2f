/*
 * Runs one HTTP request on a pool thread and reports the outcome through the callback. The
 * constructor stores the request in fields that run reads. run checks connectivity, builds the URL
 * from the base address and parameters, sets headers and timeouts, connects, writes any body and
 * reads the status and stream. Error statuses are answered with the error stream. Other failures
 * are answered with a status code.
 */
package com.linecorp.common.android.growthy.httpclient;

import com.linecorp.common.android.growthy.NetworkReachability;
import com.linecorp.common.android.growthy.util.GLog;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLSocketFactory;

public class HttpClientThreadHttpUrlConnection extends AbstractHttpClientThread {

    private static final String TAG = HttpClientThreadHttpUrlConnection.class.getSimpleName();

    public HttpClientThreadHttpUrlConnection(String reqMethod, boolean isHttps, String reqUrl, Map<String, String> param, Map<String, String> prop, String requestBody, HttpClient.Response callback, int connectionTimerMillis, int readTimerMillis, SSLSocketFactory sslScoketFactory) {
        this.reqMethod = reqMethod;
        this.isHttps = isHttps;
        this.reqUrl = reqUrl;
        this.param = param;
        this.prop = prop;
        this.requestBody = requestBody;
        this.callback = callback;
        this.connectionTimerMillis = connectionTimerMillis;
        this.readTimerMillis = readTimerMillis;
    }

    @Override
    public void run() {
        // Stops before any network work. The callback then gets code 6000 with a null stream and a
        // null exception.
        if (!NetworkReachability.isNetworkConnected()) {
            GLog.e(TAG, "Netework is off-line");
            int nwError = 6000;
            callback.onResponse(null, nwError, null);
        } else {

            // The status stays at Integer.MIN_VALUE if getResponseCode throws an IOException whose
            // message lacks "authentication challenge".
            int resCode = Integer.MIN_VALUE;
            InputStream data = null;
            Exception exception = null;

            HttpURLConnection httpConnection = null;

            try {

                // create full URL
                StringBuffer sbUrl = new StringBuffer();
                // Example: reqUrl "host/p" with {a=1,b=2} gives "host/p?a=1&b=2", in the map's
                // iteration order. Values are appended as they are.
                if (param != null && !param.isEmpty()) {
                    // reqUrl?key1=value1&key2=value2
                    for (String keyParam : param.keySet()) {

                        if (sbUrl.length() != 0) {
                            sbUrl.append("&");
                        } else {
                            //first
                            sbUrl.append(reqUrl + "?");
                        }
                        sbUrl.append(keyParam + "=");
                        sbUrl.append(param.get(keyParam));
                    }
                } else {
                    sbUrl.append(reqUrl);
                }

                // prepend the scheme if the URL does not start with it
                if (isHttps) {
                    if (!reqUrl.startsWith("https")) {
                        sbUrl.insert(0, "://");
                        sbUrl.insert(0, "https");

                    }
                } else {
                    if (!reqUrl.startsWith("http")) {
                        sbUrl.insert(0, "://");
                        sbUrl.insert(0, "http");
                    }
                }

                URL url = new URL(sbUrl.toString());

                httpConnection = (HttpURLConnection) url.openConnection();

                // Each call gets a fresh response, not a cached one.
                httpConnection.setUseCaches(false);

                // Set method
                // POST or GET or PUT
                httpConnection.setRequestMethod(reqMethod);
                // set timout(millisecond)
                httpConnection.setConnectTimeout(connectionTimerMillis);
                httpConnection.setReadTimeout(readTimerMillis);

                // Output must be enabled before connect, or the later getOutputStream call is
                // refused.
                if (requestBody != null) {
                    // POST
                    httpConnection.setDoOutput(true);
                }

                // set property
                if (prop != null) {
                    for (String keyProp : prop.keySet()) {
                        // set request property
                        httpConnection.setRequestProperty(keyProp, prop.get(keyProp));
                    }
                }

                httpConnection.setDoInput(true);
                // Method, timeouts and headers are set above because HttpURLConnection refuses
                // these changes once connected.
                httpConnection.connect();

                // POST requestBody
                if (requestBody != null) {
                    // The body is encoded with the platform default charset.
                    OutputStream out = new BufferedOutputStream(httpConnection.getOutputStream());
                    out.write(requestBody.getBytes());
                    out.flush();
                }

                // Connection
                try {
                    // Get ResponseCode
                    resCode = httpConnection.getResponseCode();
                    // getInputStream throws IOException for error statuses such as 404. The catch
                    // below then switches to the error stream.
                    data = httpConnection.getInputStream();

                    // A gzip-encoded response is wrapped so the callback reads plain bytes.
                    if (httpConnection.getContentEncoding() != null && httpConnection.getContentEncoding().equalsIgnoreCase("gzip")) {
                        // convert gzip stream
                        data = new GZIPInputStream(data);
                    }

                } catch (IOException e) {
                    // Hidden method : getResponseCode called first --> IOException(FileNotFoundException etc,,)
                    if (e.getMessage().contains("authentication challenge")) {
                        // Maps this message to 401 when getResponseCode itself threw.
                        resCode = 401;
                    }

                    GLog.e(TAG, " catch. IOException e:" + e.toString());
                    if (data != null) {
                        data.close();
                    }
                    // Returns the server's error body. It may be null when there is none.
                    data = httpConnection.getErrorStream();
                }

            } catch (Exception e) {
                // Exception throw:resCode is error code
                resCode = 6001;
                // The return still runs finally, so the callback gets code 6001, this exception
                // and whatever stream was set.
                exception = e;
                GLog.e(TAG, "exception:" + e.toString());
                return;
            } finally {
                // The stream must be read inside onResponse, because disconnect runs as soon as
                // the callback returns.
                callback.onResponse(data, resCode, exception);
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
            }
        }
    }


}
