package com.ralnevan.android.analytics;

import com.ralnevan.android.http.AsyncResponseHandler;

/**
 * Where analytics events go: EventReporter hands each serialized event to the sink, which sends
 * it (BatchSender batches them).
 */
public interface EventSink {
   boolean isOpen();

   /**
    * May throw; EventReporter catches and logs whatever it throws.
    */
   void addEvent(String event, AsyncResponseHandler handler) throws Exception;
}
