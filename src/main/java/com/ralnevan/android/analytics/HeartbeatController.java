/*
 * Keeps one process-wide controller that, once started, sends a session heartbeat every 30 seconds
 * on an Android Handler while the app has a visible or resumed activity. register creates the
 * singleton and attaches an activity-lifecycle counter to the Application; start posts the first
 * task. Each run checks ActivityStateManager and the resumed count. It then either reports a
 * DeviceInfo through EventReporter and reposts itself, or stops and returns the heartbeat to idle
 * so start can run it again.
 */
package com.ralnevan.android.analytics;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.ralnevan.android.ActivityStateManager;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Logger;

public final class HeartbeatController {
   private static HeartbeatController instance = null;
   private ActivityTracker activityTracker = null;
   private HeartbeatController.Heartbeat heartbeat = null;

   private HeartbeatController() {
      this.heartbeat = new HeartbeatController.Heartbeat();
      // Lifecycle callbacks exist from API 14; on older versions the task relies on
      // ActivityStateManager alone.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
         this.activityTracker = new ActivityTracker();
      }

   }

   /**
    * getInstance can return a controller only after this runs; the Heartbeat built here binds its
    * Handler to the calling thread's Looper.
    */
   public static void register(Activity currentActivity) {
      if(instance == null) {
         Logger.info("HeartbeatController", "Initializing..");
         instance = new HeartbeatController();
      } else {
         Logger.verbose("HeartbeatController", "Instance already exists.");
      }

      if(instance.activityTracker != null && currentActivity != null) {
         // Unregistering first keeps repeated register calls from adding the tracker twice, which
         // would double the resumed count.
         currentActivity.getApplication().unregisterActivityLifecycleCallbacks(instance.activityTracker);
         currentActivity.getApplication().registerActivityLifecycleCallbacks(instance.activityTracker);
      }

   }

   /**
    * Returns null until register has run. The log is verbose for a server mode other than sandbox
    * or production, and error otherwise, including when the mode can't be read.
    */
   public static HeartbeatController getInstance() {
      if(instance == null) {
         Ralnevan.ServerMode serverMode = null;

         try {
            serverMode = ServerConfig.getInstance().getServerMode();
         } catch (SDKException e) {
            e.printStackTrace();
         }

         if(serverMode != null && serverMode != Ralnevan.ServerMode.SANDBOX && serverMode != Ralnevan.ServerMode.PRODUCTION) {
            Logger.verbose("HeartbeatController", "The server doesn\'t support session heartbeat.");
         } else {
            Logger.error("HeartbeatController", "Platform is not initialized.");
         }
      }

      return instance;
   }

   @Override
   protected final void finalize() {
      this.heartbeat.stopHeartbeat();
   }

   public final void start() {
      this.heartbeat.start();
   }

   @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
   private final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
      /**
       * Resumes minus pauses across the whole application; above zero means some activity is
       * resumed.
       */
      private int resumedCount;

      private ActivityTracker() {
         this.resumedCount = 0;
      }

      @Override
      public final void onActivityResumed(Activity activity) {
         ++this.resumedCount;
      }

      @Override
      public final void onActivityPaused(Activity activity) {
         --this.resumedCount;
      }

      @Override
      public final void onActivityStarted(Activity activity) {
      }

      @Override
      public final void onActivityStopped(Activity activity) {
      }

      @Override
      public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
      }

      @Override
      public final void onActivityDestroyed(Activity activity) {
      }

      @Override
      public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
      }
   }

   private final class Heartbeat {
      private final int IDLE_STATE;
      private final int ACTIVE_STATE;
      private int state;
      private Handler handler;
      private Runnable heartbeatTask;

      private Heartbeat() {
         this.IDLE_STATE = 0;
         this.ACTIVE_STATE = 1;
         this.state = this.IDLE_STATE;
         // new Handler() needs a Looper on the constructing thread, and every heartbeat run
         // happens on that thread.
         this.handler = new Handler();
         this.heartbeatTask = new HeartbeatController.Heartbeat.HeartbeatTask();
      }

      /**
       * The first beat is sent right away; calling start while active does nothing, so one task
       * chain runs at a time.
       */
      private synchronized void start() {
         if(this.state == this.IDLE_STATE) {
            Logger.info("HeartbeatController", "Starting heartbeat");
            this.state = this.ACTIVE_STATE;
            this.handler.post(this.heartbeatTask);
         } else {
            Logger.verbose("HeartbeatController", "Heartbeat already active");
         }

      }

      private synchronized void stopHeartbeat() {
         if(this.state == this.ACTIVE_STATE) {
            Logger.info("HeartbeatController", "Stopping heartbeat");
            // Drops the pending delayed run; going back to idle lets a later start begin a new
            // chain.
            this.handler.removeCallbacks(this.heartbeatTask);
            this.state = this.IDLE_STATE;
         } else {
            Logger.verbose("HeartbeatController", "Heartbeat already sopped");
         }

      }

      private final class HeartbeatTask implements Runnable {
         private HeartbeatTask() {
         }

         @Override
         public final void run() {
            // Stops only when two tests agree. ActivityStateManager must be null, or report
            // nothing on screen with its activity equal to its top activity. The tracker must be
            // absent or count no resumed activity. Otherwise a beat is sent.
            ActivityStateManager asm = ActivityStateManager.getInstance();
            // Keep beating while any activity is on screen or resumed.
            if((asm == null || !asm.isAnyoneOnScreen() && asm.getActivity() == asm.getTopActivity()) && (HeartbeatController.this.activityTracker == null || HeartbeatController.this.activityTracker.resumedCount <= 0)) {
               // The task is not reposted, so the chain ends here.
               HeartbeatController.this.heartbeat.stopHeartbeat();
            } else {
               Logger.verbose("HeartbeatController", "Sending SHB..");
               DeviceInfo event = new DeviceInfo();
               if(EventReporter.isEnabled()) {
                  EventReporter.report(event);
               }
               // Reposting after each beat gives the 30 s interval, counted from when this run
               // finishes reporting.
               Heartbeat.this.handler.postDelayed(Heartbeat.this.heartbeatTask, 30000L);
            }

         }
      }
   }
}
