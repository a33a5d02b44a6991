/*
 * Sends requests described by HttpRequest through one Apache DefaultHttpClient and reports each
 * outcome to an AsyncResponseHandler. prepareRequest runs on the calling thread: it builds the URL
 * from the base URL and path, puts the parameters in the query or in a form body, copies the
 * request's headers, then adds the client's own. The send step runs on a shared pool and calls
 * sendStart, then handleResponse or sendFailureMessage, and sendFinish last. Every execute call
 * passes the same HttpContext, so anything kept in it is shared by all requests of one client.
 */
package com.ralnevan.android.http;

import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.RequestParameter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * <p>
 *      HTTPクライアントの基底クラスです。ベースURL、User-Agent、Cookieストア（HttpContext）を持ち、
 *      準備したリクエストをワーカースレッドで送信して、AsyncResponseHandlerに開始・応答・失敗・終了を通知します。
 * </p>
 */
public class BaseHttpClient {

    /**
     * Static, so every client instance shares these threads; a cached pool reuses idle threads and
     * otherwise starts a new one for each concurrent request, with no upper bound.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "RalnevanHttpClient");
            // Daemon threads do not keep the JVM alive while a request is still in flight.
            t.setDaemon(true);
            return t;
        }
    });

    private final DefaultHttpClient httpClient;
    private final HttpContext httpContext;
    /**
     * Defaults to empty, so the request path alone is the URL until setUrl is called.
     */
    private String baseUrl = "";
    /**
     * Left null, addHeaders sets no User-Agent at all.
     */
    private String userAgent;

    public BaseHttpClient() {
        // The pooling manager lets several worker threads use this one client at the same time.
        httpClient = new DefaultHttpClient(new PoolingClientConnectionManager());
        httpContext = new BasicHttpContext();
    }

    public void setUrl(String url) {
        this.baseUrl = url;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public HttpContext getHttpContext() {
        return httpContext;
    }

    public DefaultHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * <p>
     *      送信する全リクエストに共通のヘッダーを付与します。
     * </p>
     */
    void addHeaders(HttpUriRequest request) {
        if (userAgent != null) {
            // setHeader replaces any User-Agent already on the request.
            request.setHeader("User-Agent", userAgent);
        }
    }

    /**
     * <p>
     *      リクエストを送信します。
     * </p>
     */
    public void execute(HttpRequest request, AsyncResponseHandler responseHandler) {
        prepareRequest(request, responseHandler);
    }

    /**
     * <p>
     *      準備したリクエスト（サブクラスが署名したもの）をHttpUriRequestにして、ワーカースレッドで送信します。
     * </p>
     */
    public void prepareRequest(final HttpRequest request, final AsyncResponseHandler responseHandler) {
        // Built on the caller's thread, so errors such as a malformed URL are thrown to the caller
        // and never reach the handler.
        final HttpUriRequest uriRequest = buildUriRequest(request);
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            uriRequest.setHeader(header.getKey(), header.getValue());
        }
        // Runs after the request's own headers, so a non-null client User-Agent wins over one set
        // on the HttpRequest.
        addHeaders(uriRequest);
        // Returns at once; the handler's callbacks all come from a worker thread.
        WORKERS.execute(new Runnable() {
            @Override
            public void run() {
                send(uriRequest, request, responseHandler);
            }
        });
    }

    private HttpUriRequest buildUriRequest(HttpRequest request) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (RequestParameter<String, Object> p : request.getParameters()) {
            // Values are turned into text with toString; a null value stays null.
            params.add(new BasicNameValuePair(p.key, p.value == null ? null : p.value.toString()));
        }
        String url = baseUrl + request.getPath();
        // Case is ignored, so "post" works; any method other than POST, PUT or DELETE, such as
        // HEAD, is sent as GET.
        String method = request.getMethod() == null ? "GET" : request.getMethod().toUpperCase();
        boolean hasBody = method.equals("POST") || method.equals("PUT");
        // Parameters go in the form body of a POST/PUT without a body, otherwise in the query.
        if (!params.isEmpty() && !(hasBody && request.getEntity() == null)) {
            url += (url.indexOf('?') < 0 ? "?" : "&") + URLEncodedUtils.format(params, "UTF-8");
        }
        HttpUriRequest uriRequest;
        if (method.equals("POST")) {
            uriRequest = new HttpPost(url);
        } else if (method.equals("PUT")) {
            uriRequest = new HttpPut(url);
        } else if (method.equals("DELETE")) {
            uriRequest = new HttpDelete(url);
        } else {
            uriRequest = new HttpGet(url);
        }
        if (hasBody) {
            // HttpPost and HttpPut both extend HttpEntityEnclosingRequestBase, so the cast holds
            // whenever hasBody is true.
            HttpEntityEnclosingRequestBase withBody = (HttpEntityEnclosingRequestBase) uriRequest;
            if (request.getEntity() != null) {
                // An explicit entity wins; in that case the parameters have already gone into the
                // query string.
                withBody.setEntity(request.getEntity());
            } else if (!params.isEmpty()) {
                try {
                    withBody.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java platform must support, so this exception is
                    // rethrown unchecked.
                    throw new IllegalStateException(e);
                }
            }
        }
        return uriRequest;
    }

    private void send(HttpUriRequest uriRequest, HttpRequest request, AsyncResponseHandler responseHandler) {
        responseHandler.sendStart();
        try {
            HttpResponse response = httpClient.execute(uriRequest, httpContext);
            // Exceptions thrown by handleResponse are caught below as well and reported as a
            // failure.
            responseHandler.handleResponse(response);
        } catch (IOException e) {
            Logger.debug("RalnevanHttpClient", "request failed: " + uriRequest.getURI() + " " + e);
            // The failure carries no response (null) and the original HttpRequest.
            responseHandler.sendFailureMessage(e, null, request);
        } catch (RuntimeException e) {
            Logger.debug("RalnevanHttpClient", "request failed: " + uriRequest.getURI() + " " + e);
            responseHandler.sendFailureMessage(e, null, request);
        } finally {
            // Always runs, after either a response or a failure, even if the failure callback
            // itself throws.
            responseHandler.sendFinish();
        }
    }
}
