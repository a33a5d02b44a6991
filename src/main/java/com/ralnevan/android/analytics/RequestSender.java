package com.ralnevan.android.analytics;

import com.ralnevan.android.http.AsyncResponseHandler;
import com.ralnevan.android.http.BaseHttpClient;
import com.ralnevan.android.http.HttpRequest;

import org.apache.http.entity.StringEntity;

/**
 * Posts a batch of analytics events (one JSON object per CRLF-terminated line) to the analytics
 * URL. The collector answers {"success": true} for a batch it accepts.
 */
public final class RequestSender {
   private final BaseHttpClient client;

   public RequestSender(String url) {
      this.client = new BaseHttpClient();
      this.client.setUrl(url);
   }

   /**
    * Nothing closes this sender: it stays open as long as it exists.
    */
   public boolean isOpen() {
      return true;
   }

   public void send(String body, AsyncResponseHandler handler) throws Exception {
      HttpRequest request = new HttpRequest();
      request.setMethod("POST");
      // Encoded as UTF-8 and labelled so, so the collector decodes non-ASCII event text correctly.
      StringEntity entity = new StringEntity(body, "UTF-8");
      entity.setContentType("text/plain; charset=UTF-8");
      request.setEntity(entity);
      // The handler sees the collector's answer; this method returns no result.
      this.client.execute(request, handler);
   }
}
