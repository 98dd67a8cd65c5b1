/*
 * Sends one HTTP GET or POST described by an SGRequest and hands the result to a callback. newCall
 * must run first: it turns GET parameters into a query string on the request URL, opens the
 * connection and applies the TLS socket factory, headers, timeouts and method, storing the
 * connection in a field. enqueue then sends on a pool thread or on the caller's thread, and
 * sendRequest reads the body, retrying up to three attempts by calling newCall again for a fresh
 * connection. Each instance holds one connection and one request, so it serves a single call.
 */
package io.pelrinex.android.http;

import android.net.Uri;
import android.text.TextUtils;

import io.pelrinex.android.data.AnalyticsMessages;
import io.pelrinex.android.util.L;
import io.pelrinex.android.util.NetworkUtil;
import io.pelrinex.android.util.ThreadPoolUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

public class SGHttpClient {
    private static final String TAG = "SGHttpClient";
    private static final String CHARSET = "UTF-8";
    /**
     * Set by newCall and replaced on redirect or retry; every send method reads this field, so
     * newCall must have run first.
     */
    private HttpURLConnection connection;
    private SGRequest request;
    /**
     * Set when newCall catches an IOException and never reset, so it stays true for the rest of
     * this instance's life.
     */
    private boolean callException;

    public SGHttpClient() {
    }

    /**
     * 构建请求连接
     */
    public SGHttpClient newCall(SGRequest request) {
        // Only IOException is caught here, so a null method, a null URL or a null parameter value
        // throws out to the caller instead of setting callException.
        try {
            this.request = request;
            if (request.method.equalsIgnoreCase("get") && request.getParams != null) {
                Uri.Builder builder = new Uri.Builder();
                for (Map.Entry<String, Object> entry : request.getParams.entrySet()) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue().toString());// 构建请求参数
                }
                String param = builder.build().getEncodedQuery();
                // An empty map gives a null query, and then the URL is left without a trailing
                // '?'.
                if (!TextUtils.isEmpty(param)) {// 添加到请求路径中
                    request.url += "?" + param;
                }
            }

            L.d(TAG, "请求接口-->" + request.url);
            URL url = new URL(request.url);
            // openConnection does not connect yet; the network is touched only when sendRequest
            // asks for the response code or a stream.
            connection = (HttpURLConnection) url.openConnection();
            /**
             * 加载https证书
             */
            if (request.url.startsWith("https://") && null != getSocketFactory() && connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(getSocketFactory());
            }

            if (null != request.headers) {
                for (String key : request.headers.keySet()) {
                    connection.setRequestProperty(key, request.headers.get(key));
                }
            }
            // Timeouts are in milliseconds; the builder defaults both to 10000.
            connection.setReadTimeout(request.readTimeout);
            connection.setConnectTimeout(request.connectTimeout);
            // Upper-casing lets callers pass "get" or "post"; an unknown method name makes
            // setRequestMethod throw ProtocolException, an IOException, which sets callException.
            connection.setRequestMethod(request.method.toUpperCase());
        } catch (IOException e) {
            e.printStackTrace();
            callException = true;
        }
        // Returns this even after a failure so calls can be chained; the failure shows only
        // through callException in enqueue.
        return this;
    }

    /**
     * 发起请求
     */
    public void enqueue(final SGCallBack callBack, boolean startThread) {
        try {
            // A failed newCall reports an error here, but execution then continues to the network
            // check and the send below.
            if (callException) {
                callBack.onError(new Exception("newCall 调用异常"));
            }

            // Without a network the call returns silently and the callback never hears back.
            if (!NetworkUtil.isNetworkAvailable()) {// 没有网络
                return;
            }

            // A threaded send returns at once; the callback then runs on the pool thread, not on
            // the caller's.
            if (startThread) {// 在线程池中发起请求
                ThreadPoolUtil.getInstance().networkIO().execute(new Runnable() {
                    @Override
                    public void run() {
                        sendRequest(callBack);
                    }
                });
            } else {// 在当前线程发送请求
                sendRequest(callBack);
            }
        } catch (Exception e) {
            // Exceptions thrown here, including from a callback, go to analytics rather than to
            // the callback.
            AnalyticsMessages.sendExceptionData(e);
        }
    }

    /**
     * 发送请求，失败时最多重试3次
     */
    private void sendRequest(SGCallBack callBack) {
        // Each loop pass is one attempt, and success or three counted failures ends it. Example:
        // two IOExceptions rebuild the connection twice, the third attempt succeeds and onSuccess
        // runs once; three failures call onError once with the last exception.
        boolean success = false;
        String response = "";
        int numRetries = 0;
        InputStream in = null;// 返回结果

        while (numRetries < 3 && !success) {
            try {
                // get请求
                if (request.method.equalsIgnoreCase("get")) {
                    if (connection != null) {
                        // getResponseCode performs the actual connect and request; a failure here
                        // falls to the catch and counts as one attempt.
                        int responseCode = connection.getResponseCode();
                        // Only one redirect hop is followed; the replacement connection gets the
                        // TLS factory but not the request's headers, timeouts or method, so it
                        // runs with the connection defaults. A missing Location header makes new
                        // URL throw, which counts as a failed attempt.
                        if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                            String redirectUrl = connection.getHeaderField("Location");
                            URL url = new URL(redirectUrl);
                            connection = (HttpURLConnection) url.openConnection();

                            /**
                             * 加载https证书
                             */
                            if (redirectUrl.startsWith("https://") && null != getSocketFactory() && connection instanceof HttpsURLConnection) {
                                ((HttpsURLConnection) connection).setSSLSocketFactory(getSocketFactory());
                            }
                        }
                        in = connection.getInputStream();
                        // Lines are joined without their line breaks, so a multi-line body arrives
                        // as a single line.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in, CHARSET));
                        String line = reader.readLine();
                        StringBuilder stringBuilder = new StringBuilder();
                        while (line != null) {
                            stringBuilder.append(line);
                            line = reader.readLine();
                        }
                        response = stringBuilder.toString();
                        L.d(TAG, "get响应结果-->" + response);
                        if (callBack != null) {
                            // success is set only after onSuccess returns, so an exception thrown
                            // inside onSuccess is caught below as a failed attempt and onSuccess
                            // can run again on a retry.
                            callBack.onSuccess(response);
                        }
                        success = true;
                    } else {
                        // A null connection counts as a failed attempt without any callback; after
                        // three such passes the loop ends with neither onSuccess nor onError.
                        numRetries++;
                    }
                }
                // post请求
                else {
                    if (connection != null) {
                        // With no body set nothing is written, and the POST goes out with an empty
                        // body.
                        if (null != request.postParams) {
                            String param = null;
                            // A Map body is form-encoded the same way as a GET query; anything
                            // else is sent as its toString().
                            if (request.postParams instanceof Map) {
                                Uri.Builder builder = new Uri.Builder();
                                Map<String, Object> map = (Map<String, Object>) request.postParams;
                                for (Map.Entry<String, Object> entry : map.entrySet()) {
                                    builder.appendQueryParameter(entry.getKey(), entry.getValue().toString());// 构建请求参数
                                }
                                param = builder.build().getEncodedQuery();
                            } else {
                                param = request.postParams.toString();
                            }

                            L.d(TAG, "post参数->" + param);
                            if (param != null) {
                                connection.setDoOutput(true);
                                // Fixed-length mode sends a Content-Length header and streams the
                                // body instead of buffering it all inside the connection.
                                connection.setFixedLengthStreamingMode(param.getBytes().length);

                                // getOutputStream opens the connection; the body must be fully
                                // written and closed before getInputStream reads the response.
                                OutputStream out = connection.getOutputStream();
                                BufferedOutputStream bos = new BufferedOutputStream(out);
                                bos.write(param.getBytes(CHARSET));
                                bos.flush();
                                bos.close();
                                out.close();
                            }
                        }

                        in = connection.getInputStream();

                        // slurp returns whatever was read before any read error, so a cut-off body
                        // can still reach onSuccess.
                        byte[] byteArray = slurp(in);
                        response = new String(byteArray, CHARSET);

                        L.d(TAG, "post响应结果-->" + response);
                        if (callBack != null) {
                            callBack.onSuccess(response);
                        }

                        in.close();
                        success = true;
                    } else {
                        ++numRetries;
                    }
                }
            } catch (Exception e) {
                // Disconnecting releases the failed connection before newCall opens a replacement.
                if (connection != null) {
                    connection.disconnect();
                }
                ++numRetries;
                if (numRetries < 3) {
                    // 重试需要新的连接；get参数已拼接到url中
                    request.getParams = null;
                    // newCall rebuilds the connection, headers, timeouts and method from the same
                    // request; a rebuild failure is swallowed inside newCall, and the next attempt
                    // then runs on whatever connection is left.
                    newCall(request);
                } else if (callBack != null) {
                    // onError runs only on the third exception; earlier failures are silent.
                    callBack.onError(e);
                }
            }
            if (success) {
                break;
            }
            // Logged after the attempt that brings the count to three, just before the loop
            // condition ends the loop.
            if (numRetries >= 3) {
                L.e("Could not connect to Sugo service after three retries.");
            }
        }
    }

    /**
     * 发起请求
     */
    public void enqueue(final SGCallBack callBack) {
        // Default form: always sends on the network pool thread.
        enqueue(callBack, true);
    }

    /**
     * Byte variant: runs on the caller's thread with one attempt and no retry, and ignores
     * callException. If newCall never assigned a connection, the NullPointerException is not an
     * IOException and escapes to the caller. Any code other than 200, redirects included, produces
     * no callback at all.
     */
    public void enqueue(SGCallBack2 callBack) {
        if (!NetworkUtil.isNetworkAvailable()) {// 没有网络
            return;
        }
        try {
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                byte[] byteArray = slurp(in);
                in.close();
                if (callBack != null) {
                    callBack.onSuccess(byteArray);
                }
            }
        } catch (IOException e) {
            if (callBack != null) {
                callBack.onError(e);
            }
        }
    }

    /**
     * Https证书配置
     */
    private SSLSocketFactory getSocketFactory() {
        // Each call builds a new TLS context whose trust decisions go to SGX509TrustManager, with
        // no client key managers and a fresh SecureRandom.
        try {
            X509TrustManager xtm = new SGX509TrustManager();
            SSLContext sslContext = SSLContext.getInstance("TLS");

            X509TrustManager[] xtmArray = new X509TrustManager[]{xtm};
            sslContext.init(null, xtmArray, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            e.printStackTrace();
            AnalyticsMessages.sendExceptionData(e);
            // A null result makes newCall and the redirect path keep the platform's default socket
            // factory.
            return null;
        }
    }

    /**
     * Reads in 8192-byte chunks until the end of the stream; a read error ends the loop early and
     * the bytes gathered so far are returned instead of the exception. The stream is not closed
     * here, so callers close it.
     */
    private byte[] slurp(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            byte[] data = new byte[8192];
            int nRead;
            while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
        } catch (Exception e) {
            // 读取出错时返回已读取的部分
        }
        return buffer.toByteArray();
    }
}
