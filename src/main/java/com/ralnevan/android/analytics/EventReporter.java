package com.ralnevan.android.analytics;

import android.content.Context;

import com.ralnevan.android.http.AsyncResponseHandler;
import com.ralnevan.android.http.store.RequestStore;
import com.ralnevan.android.utils.Logger;

/**
 * Reports analytics events to the analytics URL: each event is serialized to one JSON line and
 * handed to a BatchSender, which batches the lines and keeps failed batches for a retry.
 */
public final class EventReporter {
   private static EventSink sink = null;

   private EventReporter() {
   }

   public static synchronized void initialize(Context context, String url) {
      Logger.info("EventReporter", "Reporting analytics events to " + url);
      // Calling again replaces the sink with a new one for the new URL.
      sink = new BatchSender(new RequestSender(url), new RequestStore(context));
   }

   public static synchronized boolean isEnabled() {
      return sink != null && sink.isOpen();
   }

   public static synchronized void report(DeviceInfo event) {
      try {
         // Before initialize the sink is null. The resulting exception is logged like any other
         // failure, so reporting does not throw exceptions to the caller.
         sink.addEvent(event.buildEventPayload().toString(), new AsyncResponseHandler());
      } catch (Exception e) {
         Logger.warn("EventReporter", "Could not report the event.", e);
      }
   }
}
