package com.ralnevan.android.http;

import com.ralnevan.android.Error;
import com.ralnevan.android.utils.ErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 *      JSON APIの応答ハンドラです。JsonRpcHttpClient.callMethodはこのハンドラを次のメソッドで呼びます
 *      （呼び出し元スレッドのルーパー上で）。サブクラスはこの名前でオーバーライドします:
 * </p>
 * <ul>
 *   <li>onResponse(JSONObject response) - 成功（JSON-RPCの"result"。nullの場合もあります）</li>
 *   <li>onError(com.ralnevan.android.Error error, JSONObject response) - サーバーのエラー応答、不正な応答</li>
 *   <li>onFailure(Throwable error, String content) - 接続の失敗。既定ではonError(NETWORK_UNAVAILABLE)に渡します</li>
 *   <li>onFinish() - 最後に一度</li>
 * </ul>
 */
public class ApiResponseHandler extends AsyncResponseHandler {

    public ApiResponseHandler() {
    }

    /**
     * @param callback the caller's callback that this handler reports to (kept by the subclass)
     */
    public ApiResponseHandler(Object callback) {
    }

    public void onResponse(JSONObject response) {
    }

    public void onError(Error error, JSONObject response) {
    }

    /**
     * By default a connection failure becomes an error with no response, so subclasses that
     * override only onError still hear of it.
     */
    public void onFailure(Throwable error, String content) {
        onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, error), null);
    }

    @Override
    public void onSuccess(String content) {
        JSONObject json;
        try {
            // The body must be a JSON object. Anything else, such as an array or plain text, is
            // reported as an unexpected response and never reaches onResponse.
            json = new JSONObject(content);
        } catch (JSONException e) {
            onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, e), null);
            return;
        }
        onResponse(json);
    }

    @Override
    public void onFailureMessage(Throwable error, String content) {
        onFailure(error, content);
    }
}
