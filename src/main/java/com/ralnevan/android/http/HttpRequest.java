/*
 * Holds one mutable request that the caller fills in and BaseHttpClient reads when it builds and
 * sends the request. Parameters are kept in insertion order and may repeat; headers keep one value
 * per name, also in insertion order. The path is appended directly to the client's base URL.
 */
package com.ralnevan.android.http;

import com.ralnevan.android.utils.RequestParameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * <p>
 *      BaseHttpClientが送信するリクエストです。メソッド（既定はGET）、ベースURLに続くパス、
 *      パラメータ、ヘッダー、ボディを持ちます。
 * </p>
 */
public class HttpRequest {

    /**
     * A method set to null is still sent as GET by the client.
     */
    private String method = "GET";
    private String path = "";
    private HttpEntity entity;
    /**
     * A list, not a map, so addParameter("id", "1") called twice sends id=1&id=1.
     */
    private final List<RequestParameter<String, Object>> parameters = new ArrayList<RequestParameter<String, Object>>();
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getPath() {
        return path;
    }

    public HttpEntity getEntity() {
        return entity;
    }

    public void setEntity(HttpEntity entity) {
        this.entity = entity;
    }

    public void addParameter(String key, String value) {
        parameters.add(new RequestParameter<String, Object>(key, value));
    }

    public List<RequestParameter<String, Object>> getParameters() {
        // Returns the live list, so changes made through it affect the request.
        return parameters;
    }

    public void setHeader(String name, String value) {
        // A header with the same name (case-sensitive) replaces the earlier value.
        headers.put(name, value);
    }

    /**
     * Package-private: only the http package reads the headers.
     */
    Map<String, String> getHeaders() {
        return headers;
    }
}
