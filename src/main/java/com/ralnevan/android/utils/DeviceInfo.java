/*
 * Queues order-stage log records and posts them to the server on a background thread, but only
 * when the Korea region is set. reportOrderStage builds a JSON record and appends it to the queue
 * of the singleton that init creates. It then starts a SendTask thread unless sending is already
 * set. SendTask runs sendQueued, which posts records from the head of the queue, and then clears
 * the flag. init has to be called first; otherwise each record is dropped and the failure is only
 * logged.
 */
package com.ralnevan.android.utils;

import com.ralnevan.android.GameSettings;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.UserSession;
import com.ralnevan.android.lang.SDKException;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo {

  /**
   * Reporting threads add records and the sender thread reads them, so the queue must be safe for
   * concurrent use.
   */
  ConcurrentLinkedQueue<JSONObject> queue = new ConcurrentLinkedQueue<JSONObject>();

  /**
   * Set under the instance lock in reportOrderStage and cleared by SendTask once sendQueued
   * returns; volatile makes the clear visible to reporting threads.
   */
  volatile boolean sending = false;

  DeviceInfo() {
    // nothing
  }

  private static DeviceInfo instance = null;

  public static void init() {
    instance = new DeviceInfo();
  }
  
  /**
   * Same as reportOrderStage with empty log data.
   */
  public static void reportStage(final String orderId, final String stage){
      reportOrderStage(orderId, stage, "");
  }
  
  /**
   * Never throws to the caller: every failure, including a missing instance, is caught and logged.
   */
  public static void reportOrderStage(String orderId, String stage, String logData) {
    final String tag = "RemoteLogger";
    try {
      if (!GameSettings.isKoreaRegion()) {
        return;
      }
      String userId = UserSession.getInstance().getUserId();
      String appId = GameSettings.getInstance().getAppId();
      // Null arguments and session values become empty strings, so every key is present in the
      // record.
      if (orderId == null) {
          orderId = "";
      }
      if (stage == null) {
          stage = "";
      }
      if (userId == null) {
        userId = "";
      }
      if (appId == null) {
        appId = "";
      }
      if (logData == null) {
          logData = "";
      }
      JSONObject json = new JSONObject();
      try {
        json.put("user_id", userId);
        json.put("app_id", appId);
        json.put("order_id", orderId);
        json.put("stage", stage);
        json.put("log_data", logData);
        // Whole seconds since the epoch, for example 12345678 ms becomes 12345.
        json.put("timestamp", System.currentTimeMillis() / 1000L);
        json.put("sdk_type", BuildInfo.getTarget());
        json.put("log_version", 1);
        if (instance == null) {
          throw new IllegalStateException();
        }
        instance.queue.add(json);
        // The test and set of sending happen under one lock so two reporters cannot both start a
        // thread; the record is queued before the test, so a sender that is already running can
        // still reach it.
        synchronized (instance) {
          if (!instance.sending) {
            instance.sending = true;
            new Thread(new SendTask(instance)).start();
          }
        }
      } catch (JSONException e) {
        Logger.d(tag, "Could not execute reportIabV3.", e);
      } catch (IllegalStateException e) {
        Logger.d(tag, "Could not execute reportIabV3.", e);
      }
    } catch (Throwable t) {
      Logger.d(tag, t.getMessage(), t);
    }
  }
  
  /**
   * Posts records one at a time to the /_api_currency_tr path, starting at the head of the queue.
   * peek does not remove a record and this method removes none, so the loop moves on only if the
   * response handler passed to execute does so. Returns when the queue is empty, when the handler
   * yields null, or on an I/O error; the client is shut down in every case.
   */
  static void sendQueued(final ConcurrentLinkedQueue<JSONObject> queue) {
    String baseUrl;
    try {
      // If the server config is not ready, nothing is sent and the records stay queued for a later
      // report to retry.
      baseUrl = ServerConfig.getInstance().getSpWebBaseUrl();
    } catch (SDKException e) {
        Logger.d("RemoteLogger", "Ralnevan system is not ready.", e);
        return;
    }
    String url = baseUrl + "/_api_currency_tr";
    DefaultHttpClient client = new DefaultHttpClient();
    try {
      while (true) {
        JSONObject json = queue.peek();
        if (json == null) {
          return;
        }
        HttpPost post = new HttpPost(url);
        post.setHeader("Content-Type", "application/json");
        StringEntity entity = new StringEntity(json.toString());
        post.setEntity(entity);
        String response = client.execute(post, new QueueResponseHandler(queue));
        if (response == null) {
          // stop sending if failed
          return;
        }
      }
    } catch (ClientProtocolException e) {
      Logger.d("RemoteLogger", "Could not log:", e);
    } catch (IOException e) {
      Logger.d("RemoteLogger", "Could not log:", e);
    } finally {
      client.getConnectionManager().shutdown();
    }
  }

}
