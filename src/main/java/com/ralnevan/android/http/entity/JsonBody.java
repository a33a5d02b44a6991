/*
 * Wraps JSON text as a request entity encoded in UTF-8 and labelled application/json, ready to set
 * on an HttpRequest.
 */
package com.ralnevan.android.http.entity;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;

/**
 * <p>
 *      JSON形式のリクエストボディ（application/json; charset=UTF-8）です。
 * </p>
 */
public class JsonBody extends StringEntity {

    public JsonBody(String json) throws UnsupportedEncodingException {
        super(json, "UTF-8");
        setContentType("application/json; charset=UTF-8");
    }
}
