/*
 * Passes the result of an asynchronous HTTP request to overridable callbacks: start, success,
 * failure and finish. The request side calls sendStart, handleResponse or sendFailureMessage, and
 * sendFinish. Each wraps a code and payload in a Message. The message is posted to a Handler on
 * the constructing thread's Looper, or, if that thread had no Looper, dispatched at once on the
 * sending thread. dispatchMessage maps code 0 to onSuccess, 1 to dispatchFailure, 2 to onStart and
 * 3 to onFinish, and subclasses override these to react.
 */
package com.ralnevan.android.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * <p>
 *  アプリからある未決の命令の結果として生じるエラーイベントを報告するクラスです。
 * </p>
 */
public class AsyncResponseHandler {
    
    /** メッセージのハンドラ。*/
    private Handler handler;
    
    /**
     * <p>
     *  コンストラクタです。
     * </p>
     */
    public AsyncResponseHandler() {
        // Without a Looper on the constructing thread, no Handler is made, and every message is
        // dispatched synchronously on whichever thread sends it.
        if (Looper.myLooper() != null) {
            this.handler = new Handler(){
                @Override
                public final void handleMessage(Message message) {
                    AsyncResponseHandler.this.dispatchMessage(message);
                }
            };
        }
    }
    
    /**
     * <p>
     *  開始のメソッドです。
     * </p>
     */
    public void onStart() {
    }

    /**
     * <p>
     *  終了のメソッドです。
     * </p>
     */
    public void onFinish() {
    }
    
    /**
     * <p>
     *  成功時のメソッドです。
     * </p>
     */
    public void onSuccess(String content) {
    }
    
    /**
     * <p>
     *  失敗時のメソッドです。
     * </p>
     */
    public void onFailure(Throwable error) {
    }
    
    /**
     * <p>
     *  メッセージを報告するメソッドです。
     * </p>
     * 
     * @param  error Throwable
     * @param  content content
     */
    public void onFailureMessage(Throwable error, String content) {
        // The default drops the content and passes only the error to onFailure.
        onFailure(error);
    }

  /**
   * <p>
   *  メッセージを報告するメソッドです。
   * </p>
   * 
   * @param  error Throwable
   * @param  content content
   */
    public void dispatchFailure(Throwable error, String content) {
        // Called from dispatchMessage for code 1. The request element of the payload is not passed
        // on.
        onFailureMessage(error, content);
    }

    /**
     * <p>
     *  エラーを報告するメソッドです。
     * </p>
     * 
     * @param error Throwable
     * @param content String
     * @param request HttpRequest
     */
    protected final void sendFailureMessage(Throwable error, String content, HttpRequest request) {
        // dispatchMessage case 1 unpacks this payload by index, so the order error, content,
        // request must stay as it is.
        sendMessage(obtainMessage(1, new Object[] {
                error, content, request
        }));
    }

    /**
     * <p> スタートを報告するメソッドです。
     * </p>
     */
    protected final void sendStart() {
        sendMessage(obtainMessage(2, null));
    }
    /**
     * <p>
     *  終了を報告するメソッドです。
     * </p>
     */
    protected final void sendFinish() {
        sendMessage(obtainMessage(3, null));
    }
    
    /**
     * <p>
     *  各メッセージを報告するメソッドです。
     * </p>
     */
    protected final void dispatchMessage(Message msg) {
        switch (msg.what) {
            case 0:
                onSuccess((String) msg.obj);
                break;
                
             case 1:
                 // Only indices 0 and 1 are read, and the request at index 2 is ignored.
                 Object payload[] = (Object[]) msg.obj;
                 dispatchFailure((Throwable) (payload[0]), (String) (payload[1]));
                 break;
                 
             case 2:
                 onStart();
                 break;
                 
             case 3:
                 onFinish();
                 break;

             // Codes other than 0 to 3 are ignored.
             default:
                break;
        }
    }

    /**
     * <p>
     *  メッセージを報告するメソッドです。
     * </p>
     * 
     * @param msg message
     */
    private void sendMessage(Message msg) {
        if (handler != null) {
            handler.sendMessage(msg);
        } else {
            dispatchMessage(msg);
        }
    }
    
    /**
     * <p>
     *  メッセージを生成します。
     * </p>
     * 
     * @param code int
     * @param payload Object
     * 
     * @return msg Message
     */
    private Message obtainMessage(int code, Object payload) {
        Message msg;
        if (handler != null) {
            // A message obtained from the Handler already targets it, so sendMessage delivers it
            // on the Looper's thread.
            msg = this.handler.obtainMessage(code, payload);
        } else {
            msg = new Message();
            msg.what = code;
            msg.obj = payload;
        }

        return msg;
    }
    
    /**
     * <p>
     *  HTTPResponseに対して、成功・失敗を送信するメソッドです。
     * </p>
     * 
     * @param response HttpResponse
     */
    final void handleResponse(HttpResponse response) {
        StatusLine status = response.getStatusLine();
        String responseBody = null;

        try {
            HttpEntity entity = null;
            HttpEntity rawEntity = response.getEntity();

            if (rawEntity != null) {
                // BufferedHttpEntity reads the whole body into memory here. A read error surfaces
                // as an IOException and is reported as a failure with no content.
                entity = new BufferedHttpEntity(rawEntity);
            }

            if (entity != null) {
                responseBody = EntityUtils.toString(entity);
            }
        } catch (IOException e) {
            sendFailureMessage(e, null, null);
            return;
        }

        // A status of 300 or more, or a response with no entity, fails with an
        // HttpResponseException carrying the status code and reason. For example, a 404 with a
        // body fails with that body as content, and a 200 with no entity fails too.
        if (status.getStatusCode() >= 300 || responseBody == null) {
            sendFailureMessage(new HttpResponseException(status.getStatusCode(),
                    status.getReasonPhrase()), responseBody, null);
        } else {
            sendMessage(obtainMessage(0, responseBody));
        }
    }
}
