/*
 * Buffers event strings and uploads them in batches through a RequestSender. A batch goes out at
 * once when the buffer reaches 32768 characters, or later from a one-shot timer whose delay
 * follows the backoff below. Every send goes through sendRequests, which counts a reply as success
 * only if it parses as JSON with "success" true. Success resets the backoff and re-arms the timer
 * at 1 s; failure stores the body in the "analytics" request store and re-arms with a longer
 * delay. Before each new event is buffered, stored requests are replayed one by one under the
 * store's read lock.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.android.http.AsyncResponseHandler;
import com.ralnevan.android.http.store.RequestStore;
import com.ralnevan.android.http.store.StoredRequest;
import com.ralnevan.android.utils.Logger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class BatchSender implements EventSink {
   /**
    * Events joined with "\r\n"; only drainPendingEvents empties it.
    */
   StringBuilder pendingEvents;
   /**
    * Set while a size-triggered batch is in flight; a timer tick that sees it set skips sending
    * and re-arms.
    */
   AtomicBoolean sending;
   RequestSender sender;
   private RequestStore requestStore;
   /**
    * Optional observer, null-checked before every use, that also hears send results.
    */
   private AsyncResponseHandler listener;
   /**
    * Null whenever no tick is pending; rescheduleTimer cancels the old Timer first, so at most one
    * exists.
    */
   Timer timer;
   /**
    * Current delay in milliseconds; 0 means reset, so the next nextBackoffDelay call yields 1000.
    */
   long backoffDelay;

   private BatchSender(RequestSender sender, RequestStore requestStore, byte dummy) {
      this.pendingEvents = new StringBuilder();
      this.sending = new AtomicBoolean(false);
      this.timer = null;
      this.backoffDelay = 0L;
      this.sender = sender;
      this.requestStore = requestStore;
      this.listener = null;
      // backoffDelay is still 0, so the first flush is attempted after 1 s.
      this.rescheduleTimer(this.nextBackoffDelay());
   }

   public BatchSender(RequestSender sender, RequestStore requestStore) {
      this(sender, requestStore, (byte)0);
   }

   /**
    * Clearing the field is how ensureTimerScheduled and the timer task tell that no tick is
    * pending.
    */
   final synchronized void cancelTimer() {
      if(this.timer != null) {
         Logger.debug("BatchSender", "ensureTimerCanceled: Timer canceled.");
         this.timer.cancel();
         this.timer = null;
      }

   }

   /**
    * Arming a tick advances the backoff even without a failure: after an idle tick at 1 s, the
    * next event arms the timer with a 2 s delay.
    */
   final synchronized void ensureTimerScheduled() {
      if(this.timer == null) {
         Logger.debug("BatchSender", "ensureTimerIsScheduled: no timer scheduled - reschedule.");
         this.rescheduleTimer(this.nextBackoffDelay());
      } else {
         Logger.debug("BatchSender", "ensureTimerIsScheduled:  timer scheduled - nop.");
      }

   }

   /**
    * Callers hold the instance lock. Once the sender reports closed, no Timer is made and the
    * field stays null.
    */
   private void rescheduleTimer(long millis) {
      this.cancelTimer();
      if(!this.sender.isOpen()) {
         Logger.debug("BatchSender", "_rescheduleTimer: Sender is closing. Don\'t reschedule anymore.");
      } else {
         Logger.debug("BatchSender", "#### Rescheduling with a delay of[" + millis / 1000L + "] seconds.");
         // A fresh Timer each time, because a cancelled java.util.Timer cannot schedule again.
         this.timer = new Timer();
         this.timer.schedule(new TimerTask() {
            @Override
            public final void run() {
               synchronized(BatchSender.this) {
                  // The tick is one-shot; after a send, the response callbacks re-arm the timer
                  // through rescheduleTimer.
                  BatchSender.this.cancelTimer();
                  // With an empty buffer nothing re-arms here; the next addEvent schedules a tick.
                  if(BatchSender.this.pendingEvents.length() > 0) {
                     if(!BatchSender.this.sending.get()) {
                        BatchSender.this.sendRequests(BatchSender.this.drainPendingEvents(), true, new AsyncResponseHandler() {
                        });
                     } else {
                        Logger.debug("BatchSender", "#### Can\'t send events, because we are sending. Try again later.");
                        // timer is null after cancelTimer above, so this always arms a new tick
                        // with the next, longer delay.
                        BatchSender.this.ensureTimerScheduled();
                     }
                  }

               }
            }
         }, millis);
      }
   }

   // Exponential backoff: starts at 1 s and doubles up to 60 s.
   private long nextBackoffDelay() {
      // The delay runs 1000, 2000, 4000 … 32000; 64000 is then clamped to 60000 and stays there
      // until a successful send zeroes the field.
      if(this.backoffDelay == 0L) {
         this.backoffDelay = 1000L;
      } else {
         this.backoffDelay <<= 1L;
         if(this.backoffDelay > 60000L) {
            this.backoffDelay = 60000L;
         }
      }

      return this.backoffDelay;
   }

   @Override
   public final boolean isOpen() {
      return this.sender.isOpen();
   }

   /**
    * Replaying stored requests first means the stored backlog is retried whenever new events
    * arrive.
    */
   @Override
   public final synchronized void addEvent(String event, final AsyncResponseHandler handler) throws Exception {
      this.retryFailedRequests(null);
      this.pendingEvents.append(event).append("\r\n");
      // Example: with 32760 characters buffered, an 8-character event plus "\r\n" makes 32770,
      // which is at least 32768 and triggers an immediate send unless one is running.
      if(this.pendingEvents.length() >= 32768 && !this.sending.get()) {
         Logger.debug("BatchSender", "Sending batch because we reach max size.");
         // Set before sending so another large addEvent or a tick won't start a parallel batch;
         // each of the three callbacks clears it.
         this.sending.set(true);
         this.sendRequests(this.drainPendingEvents(), true, new AsyncResponseHandler() {
            @Override
            public final void onSuccess(String response) {
               BatchSender.this.sending.set(false);
            }

            @Override
            public final void onFailureMessage(Throwable error, String content) {
               BatchSender.this.sending.set(false);
            }

            @Override
            public final void onFinish() {
               BatchSender.this.sending.set(false);
            }
         });
      } else {
         this.ensureTimerScheduled();
      }

   }

   final void sendRequests(final String body, final boolean storeRequests, final AsyncResponseHandler handler) {
      try {
         Logger.verbose("BatchSender", "sendRequests:" + body);
         this.sender.send(body, new AsyncResponseHandler() {
            @Override
            public final void onStart() {
               Logger.debug("BatchSender", "Start sendRequests...");
            }

            @Override
            public final void onSuccess(String response) {
               Logger.verbose("BatchSender", "sendRequests success: " + response);
               // The listener hears every transport-level success, even one the JSON check below
               // rejects.
               if(BatchSender.this.listener != null) {
                  BatchSender.this.listener.onSuccess(response);
               }

               try {
                  // A null body, non-JSON text, or a missing or false "success" all fall through
                  // to the failure path.
                  if(response != null && (new JSONObject(response)).optBoolean("success", false)) {
                     handler.onSuccess(response);
                     synchronized(BatchSender.this) {
                        // Zeroed first so the cycle restarts at 1000 ms.
                        BatchSender.this.backoffDelay = 0L;
                        BatchSender.this.rescheduleTimer(BatchSender.this.nextBackoffDelay());
                        return;
                     }
                  }
               } catch (JSONException e) {
                  Logger.warn("BatchSender", "JSON result cannot be parsed", e);
               }

               Logger.error("BatchSender", "Analytics server did not signal successful reporting. Request:" + body + " Response: " + response);
               // A rejected reply gets the same store-and-back-off handling as a network failure.
               this.onFailureMessage(new Throwable(), response);
            }

            @Override
            public final void onFailureMessage(Throwable error, String content) {
               Logger.verbose("BatchSender", "Could not send event. Error response content: " + body.substring(0, Math.min(body.length(), 128)), error);
               if(storeRequests) {
                  // Replays pass false, so a body already in the store is not stored again when it
                  // fails.
                  BatchSender.this.requestStore.store("analytics", body);
               }

               synchronized(BatchSender.this) {
                  BatchSender.this.rescheduleTimer(BatchSender.this.nextBackoffDelay());
               }

               handler.onFailureMessage(error, content);
               if(BatchSender.this.listener != null) {
                  BatchSender.this.listener.onFailureMessage(error, content);
               }

            }

            @Override
            public final void dispatchFailure(Throwable error, String content) {
               this.onFailureMessage(error, content);
            }

            @Override
            public final void onFinish() {
               Logger.debug("BatchSender", "OnFinish");
               handler.onFinish();
               if(BatchSender.this.listener != null) {
                  BatchSender.this.listener.onFinish();
               }

            }
         });
      } catch (Exception e) {
         // A synchronous failure stores the body and tells the handler, but does not reschedule
         // the timer or call onFinish.
         Logger.warn("BatchSender", "Exception occurred when sending request", e);
         if(storeRequests) {
            this.requestStore.store("analytics", body);
         }

         handler.onFailureMessage(e, null);
      }

   }

   /**
    * The read lock is held across each asynchronous send and released in its callback. A
    * successful resend deletes the entry and recurses to the next one. The chain stops at the
    * first failure, or when the store is empty, at which point listener and a non-null test get
    * onFinish.
    */
   public final void retryFailedRequests(final AsyncResponseHandler test) {
      // While another replay holds the lock, this call does nothing.
      if(!this.requestStore.acquireReadLock()) {
         Logger.debug("BatchSender", "retryFailedRequests failed to aquire read lock");
      } else {
         try {
            final StoredRequest request = this.requestStore.nextRequest();
            if(request == null) {
               this.requestStore.releaseLock();

               try {
                  if(this.listener != null) {
                     this.listener.onFinish();
                  }

                  if(test != null) {
                     test.onFinish();
                  }
               } catch (Throwable e) {
                  // Exceptions thrown by either onFinish are logged and dropped.
                  Logger.warn("BatchSender", "exception in test response handler onFinish ignored! ", e);
               }
            } else {
               // The entry stays in the store until a confirmed success deletes it.
               this.sendRequests(request.getBody(), false, new AsyncResponseHandler() {
                  @Override
                  public final void onSuccess(String response) {
                     Logger.debug("BatchSender", "Successfully sent previously failed request [" + response + "]");

                     try {
                        BatchSender.this.requestStore.delete(request.getId());
                     } catch (Exception e) {
                        Logger.warn("BatchSender", "Error deleting request from DB", e);
                     } finally {
                        BatchSender.this.requestStore.releaseLock();
                     }

                     BatchSender.this.retryFailedRequests(test);
                  }

                  @Override
                  public final void onFailureMessage(Throwable error, String content) {
                     Logger.error("BatchSender", "Failed to send previously failed request [" + error.getMessage() + "] - Content: [" + content + "]");
                     // The request stays stored and is tried again on a later call.
                     BatchSender.this.requestStore.releaseLock();
                  }

                  @Override
                  public final void onFinish() {
                  }
               });
            }
         } catch (Throwable e) {
            // Releases the lock before rethrowing, so a synchronous error cannot leave the store
            // locked.
            this.requestStore.releaseLock();
            throw new RuntimeException(e);
         }
      }

   }

   /**
    * Snapshot and clear happen under one lock, so no appended event is lost or sent twice.
    */
   private synchronized String drainPendingEvents() {
      String result = this.pendingEvents.toString();
      this.pendingEvents.setLength(0);
      return result;
   }
}
