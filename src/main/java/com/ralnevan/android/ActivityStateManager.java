/*
 * Tracks the lifecycle state of each Activity in a map keyed by its hashCode and passes lifecycle
 * events on to registered listeners. The host calls onCreate through onDestroy as its own
 * lifecycle callbacks run. Each of these records the new state through setState, which checks it
 * against a table of allowed previous states. An unexpected change is logged but not rejected. The
 * handlers then scan every recorded state to decide app-wide events: whether any activity is
 * resumed, still running or still alive. They notify a copy of the listener list, and the single
 * instance exists only after create() has built it.
 */
package com.ralnevan.android;

import android.app.Activity;

import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 *      Activityのライフサイクルを管理します。
 * </p>
 */
public final class ActivityStateManager {
    
    /**
     * <p>
     *      起動しているActivityをコントロールする`instance`です。
     * </p>
     */
    private static ActivityStateManager instance;
    
    /**
     * <p>
     *      ActivityListenerのインターフェイスです。
     * </p>
     */
    public interface ActivityListener {
        
        /*
         * <p>
         *      Activityがresumeした場合に実行される処理です。
         * </p>
         */
        void onActivityResumed(Activity activity);
        
        /**
         * <p>
         *      Activityがpauseした場合に実行される処理です。
         * </p>
         */
        void onActivityPaused(Activity activity);
        
        /**
         * <p>
         *      Activityがdestroyした場合に実行される処理です。
         * </p>
         */
        void onActivityDestroyed(Activity activity);
        
        /**
         * <p>
         *      アクティビティはすべてdestroyされた場合に実行される処理です。
         * </p>
         */
        void onAppDestroyed();
        
        /**
         * <p>
         *      フロントアクティビティが違うActivityの場合に実行される処理です。
         * </p>
         */
        void onFrontActivityChanged(Activity activity);
    }
    
    /**
     * <p>
     *      ActivityStateのアダプタクラスです。
     * </p>
     */
    public static class ActivityListenerAdapter implements ActivityListener {
        
        /**
         * <p>
         *      onActivityResumed()の実処理です。
         * </p>
         */
        @Override
        public void onActivityResumed(Activity activity) {}

        /**
         * <p>
         *      onActivityPaused()の実処理です。
         * </p>
         */
        @Override
        public void onActivityPaused(Activity activity) {}
        
        /**
         * <p>
         *      onActivityDestroyed()の実処理です。
         * </p>
         */
        @Override
        public void onActivityDestroyed(Activity activity) {}
        
        /**
         * <p>
         *      onAppDestroyed()の実処理です。
         * </p>
         */
        @Override
        public void onAppDestroyed() {}

       /**
        * <p>
        *     onFrontActivityChanged()の実処理です。
        * </p>
        */
        @Override
        public void onFrontActivityChanged(Activity activity) {}
    }
    
    /**
     * <p>
     *      Activityの状態の列挙型です。
     * </p>
     */
    public enum ActivityState {
        CREATED,
        STARTED,
        RESUMED,
        PAUSED,
        STOPPED,
        RESTARTED,
        DESTROYED,
        NULL;
    }
    
    /**
     * Set through setActivity and returned by getTopActivity unless an override is set.
     */
    private Activity activity;
    /**
     * When non-null, getTopActivity returns this instead of activity.
     */
    private Activity overrideActivity;

    /**
     * Current state of each activity, keyed by Activity.hashCode(). setState adds or overwrites
     * the entry, and only the end of onDestroy removes it. Two activities with equal hash codes
     * share one entry.
     */
    private HashMap<Integer,ActivityState> activityStates;
    /**
     * Maps each target state to the states it may be entered from. NULL stands for an activity
     * that has no entry yet.
     */
    private HashMap<ActivityState, ActivityState[]> transitions;
    
    /**
     * Listeners without duplicates, read and changed only inside synchronized methods of this
     * instance.
     */
    private ArrayList<ActivityListener> listeners;
    
    /**
     * <p>
     *      前景Activity
     * </p>
     */
    private Activity frontActivity;

    /**
     * <p>
     *      コンストラクタです。
     * </p>
     */
    private ActivityStateManager() {
        activityStates = new HashMap<Integer,ActivityState>();
        
        // 各状態へ遷移できる直前の状態
        transitions = new HashMap<ActivityState, ActivityState[]>();
        // CREATED may follow NULL or DESTROYED. onDestroy removes the entry, so an activity
        // created again normally arrives here as NULL.
        transitions.put(ActivityState.CREATED, new ActivityState[] { ActivityState.NULL, ActivityState.DESTROYED});
        transitions.put(ActivityState.STARTED, new ActivityState[] { ActivityState.CREATED, ActivityState.RESTARTED });
        // RESUMED follows STARTED on first show and PAUSED when coming back, so the PAUSED to
        // RESUMED path skips STOPPED.
        transitions.put(ActivityState.RESUMED, new ActivityState[] { ActivityState.STARTED, ActivityState.PAUSED });
        transitions.put(ActivityState.PAUSED, new ActivityState[] { ActivityState.RESUMED });
        transitions.put(ActivityState.STOPPED, new ActivityState[] { ActivityState.PAUSED});
        transitions.put(ActivityState.RESTARTED, new ActivityState[] { ActivityState.STOPPED});
        // DESTROYED is allowed only from STOPPED. Destroying from any other state is logged as
        // invalid but still recorded.
        transitions.put(ActivityState.DESTROYED, new ActivityState[] { ActivityState.STOPPED});
        
        listeners = new ArrayList<ActivityListener>();
        frontActivity = null;
    }
    
    /**
     * <p>
     *      シングルトンインスタンスを生成します。
     * </p>
     * @return `ActivityStateManager` オブジェクト
     */
    public static ActivityStateManager create() {
        // Each call replaces the singleton with a fresh instance, so all tracked states and
        // listeners of the previous one are dropped.
        instance = new ActivityStateManager();
        return instance;
    }
    
    /**
     * <p>
     *      シングルトンインスタンスが生成済みか否かを返します。
     * </p>
     * @return `true`生成済み、`false`未生成
     */
    public static boolean isCreated() {
        return (instance != null);
    }
    
    /**
     * <p>
     *      シングルトンインスタンスを取得します。
     * </p>
     * @return `ActivityStateManager` オブジェクト
     */
    public static ActivityStateManager getInstance() {
        // Only logs when create() has not run. Null is still returned, so callers must check
        // isCreated() or handle null.
        if (instance == null) {
            Logger.info("ActivityStateManager",
                     "ActivityStorage's instance is not created yet.",
                     new IllegalStateException());
        }
        return instance;
    }
    
    /**
     * <p>
     *      リスナーのコピーを取得します。
     * </p>
     * @return リスナーのコピーを保持するListオブジェクト
     */
    private synchronized List<ActivityListener> copyListeners() {
        // Callbacks iterate this copy, so a listener may call addListener or removeListener during
        // a callback without disturbing the loop, and the lock is not held while listeners run.
        List<ActivityListener> copy = new ArrayList<ActivityListener>();
        copy.addAll(listeners);
        return copy;
    }

    /**
     * <p>
     *      Activityを取得します。
     * </p>
     * @return Activityオブジェクト
     */
    public final Activity getActivity() {
        return activity;
    }
    
    /**
     * <p>
     *      Activityを設定します。
     * </p>
     * @params Activityオブジェクト
     */
    public final void setActivity(final Activity activity) {
        this.activity = activity;
    }
    
    /**
     * <p>
     *      現在表示されているレイヤーになっているActivityを取得します。
     * </p>
     * @return Activityオブジェクト
     */
    public final Activity getTopActivity() {
        // For example, with activity A set and override B set, B is returned; after
        // setOverrideActivity(null), A is returned again.
        return (overrideActivity == null) ? activity : overrideActivity;
    }
    
    /**
     * <p>
     *      overrideActivityを変更します。
     * </p>
     * @params activityオブジェクト
     */
    public final void setOverrideActivity(final Activity topActivity) {
        this.overrideActivity = topActivity;
    }
    
    /**
     * <p>
     *      Activityの状態を`CREATED`に設定し、リスナーに通知します。
     * </p>
     * @params activityオブジェクト
     */
    public final void onCreate(final Activity activity) {
        // If the activity already has an entry, setState logs a warning but still overwrites the
        // state with CREATED.
        setState(activity, ActivityState.CREATED);
        for (ActivityListener l : copyListeners()) {
        }
    }
    
    /**
     * <p>
     *      Activityの状態を`STARTED`に設定し、リスナーに通知します。
     * </p>
     * @params activityオブジェクト
     */
    public final void onStart(final Activity activity) {
        setState(activity, ActivityState.STARTED);
        for (ActivityListener l : copyListeners()) {
        }
    }
    
    /**
     * <p>
     *      Activityの状態を`RESUMED`に設定し、リスナーに通知します。
     * </p>
     * @params activityオブジェクト
     */
    public final void onResume(final Activity activity) {
        // Read before setState, so it reflects the other activities only. For example, a single
        // activity going from PAUSED to RESUMED finds no RESUMED entry, which marks the app as
        // coming on screen.
        final boolean existsOnScreen = isAnyoneOnScreen();
        setState(activity, ActivityState.RESUMED);
        final List<ActivityListener> listeners = copyListeners();
        
       // リスナーにnotifyする
        if (!existsOnScreen){
            Logger.debug("ActivityStateManager", "The app is on screen now.");
            for (ActivityListener l : listeners) {
            }
        }
        
        // 前景アプリの変更が検出された場合はリスナーにnotifyする
        if (frontActivity != activity) {
            // The check compares references, so resuming the same instance again fires nothing.
            // Once onStop has cleared frontActivity, the next resume always fires.
            Logger.debug("ActivityStateManager", "The new app is front of screen now.");
            for (ActivityListener l : listeners) {
                // リスナーにnotifyする
                l.onFrontActivityChanged(activity);
            }
        }
        
        // 前景アプリの更新を行う
        frontActivity = activity;
        
        // リスナーにnotifyする
        for (ActivityListener l : listeners) {
            // Listeners have already received onFrontActivityChanged by this point, so the front
            // change reaches them before the per-activity resume.
            l.onActivityResumed(activity);
        }
    }
    
    /**
     * <p>
     *      Activityの状態を`PAUSED`に設定し、リスナーに通知します。
     * </p>
     * @params activityオブジェクト
     */
    public final void onPause(final Activity activity) {
        setState(activity, ActivityState.PAUSED);
        final List<ActivityListener> listeners = copyListeners();
        
        // Checked after setState, so the activity just paused no longer counts. With one activity
        // this finds nothing resumed and marks the app as hidden.
        if ( !isAnyoneOnScreen() ){
            Logger.debug("ActivityStateManager", "The app is hide now.");
            for (ActivityListener l : listeners) {
            }
        }
        
        // リスナーにnotifyする
        for (ActivityListener l : listeners) {
            l.onActivityPaused(activity);
        }
    }
    
    /**
     * <p>
     *      Activityの状態を`STOPPED`に設定し、リスナーに通知します。
     * </p>
     * @params activityオブジェクト
     */
    public final void onStop(final Activity activity) {
        setState(activity, ActivityState.STOPPED);
        final List<ActivityListener> listeners = copyListeners();
        
        boolean isAnyoneMoving = false;
        // An activity counts as moving in any state other than STOPPED or DESTROYED. One that is
        // only PAUSED, RESTARTED or STARTED keeps the app from being treated as stopped.
        for (ActivityState as : activityStates.values()) {
            if ((as != ActivityState.STOPPED) && (as != ActivityState.DESTROYED)) {
                isAnyoneMoving = true;
                break;
            }
        }

        Logger.verbose("ActivityStateManager", "isAnyoneMoving:" + isAnyoneMoving);


        // When every entry is STOPPED or DESTROYED, frontActivity is reset below, so the next
        // onResume reports a front change even for the same activity.
        if (!isAnyoneMoving) {
            Logger.debug("ActivityStateManager", "The app is stopped now.");
            for (ActivityListener l : listeners) {
            }
            // frontActivity is cleared when every activity is stopped.
            frontActivity = null;
        }

        // リスナーにnotifyする
        for (ActivityListener l : listeners) {
        }
    }
    
    /**
     * <p>
     *      Activityの状態を`RESTARTED`に設定し、リスナーに通知します。
     * </p>
     * @params activityオブジェクト
     */
    public final void onRestart(final Activity activity) {
        // RESTARTED is valid only after STOPPED, and onStart then moves the activity on to
        // STARTED.
        setState(activity, ActivityState.RESTARTED);
        final List<ActivityListener> listeners = copyListeners();
        
        // When the app returns from the background, no entry is RESUMED at this point, so this
        // branch marks the app restarting.
        if (!isAnyoneOnScreen()) {
            Logger.debug("ActivityStateManager", "The app is restarted now.");
            for (ActivityListener l : listeners) {
            }
        }
        
        // リスナーにnotifyする
        for (ActivityListener l : listeners) {
        }
        
    }
    
    /**
     * <p>
     *      Activityの状態を`DESTROY`に設定し、リスナーに通知します。
     * </p>
     * @params activityオブジェクト
     */
    public final void onDestroy(final Activity activity) {
        setState(activity, ActivityState.DESTROYED);
        final List<ActivityListener> listeners = copyListeners();
        
        boolean isAnyoneAlive = false;
        for (ActivityState as : activityStates.values()) {
            // The activity being destroyed still has its entry here, now DESTROYED, so it does not
            // count as alive. The app counts as destroyed only when every remaining entry is
            // DESTROYED.
            if (as != ActivityState.DESTROYED) {
                isAnyoneAlive = true;
                break;
            }
        }

        Logger.verbose("ActivityStateManager", "isAnyoneAlive:" + isAnyoneAlive);

        if (!isAnyoneAlive) {
            Logger.debug("ActivityStateManager", "The app is destroyed now.");
            // For the last activity, onAppDestroyed reaches listeners before its
            // onActivityDestroyed does.
            for (ActivityListener l : listeners) {
                // アプリの破棄を通知する
                l.onAppDestroyed();
            }
        }

        // リスナーにnotifyする
        for (ActivityListener l : listeners) {
            // The entry is removed only after every callback has run, so listeners that query
            // states during these callbacks still see this activity as DESTROYED.
            l.onActivityDestroyed(activity);
        }
        
        // activityの削除
        activityStates.remove(activity.hashCode());
    }
    
    /**
     * <p>
     *      Activityが表示されているか否かチェックします。
     * </p>
     * @return `true`表示されている、`false`表示されていない
     */
    public final boolean isAnyoneOnScreen() {
        boolean isAnyoneOnScreen = false;
        for (ActivityState as : activityStates.values()) {
            // True once any entry is RESUMED. An empty map yields false.
            if (as == ActivityState.RESUMED) {
                isAnyoneOnScreen = true;
                break;
            }
        }
        Logger.verbose("ActivityStateManager", "isAnyoneOnScreen:" + isAnyoneOnScreen);
        return isAnyoneOnScreen;
    }
    
    /**
     * <p>
     *      リスナーを追加します。すでにリスナーが存在している場合は追加しません。
     * </p>
     * @params リスナーの`ActivityListener`インターフェース
     */
    public final synchronized void addListener(final ActivityListener listener) {
        // contains uses equals, so a listener equal to one already registered is also refused.
        if (listeners.contains(listener)){
            Logger.warn("ActivityStateManager", "Ignoring duplicated listener registration.");
        } else {
            listeners.add(listener);
        }
    }
    
    /**
     * <p>
     *      リスナーを削除します。
     * </p>
     * @params リスナーの`ActivityListener`インターフェース
     */
    public final synchronized void removeListener(final ActivityListener listener) {
        // Removing a listener that is not registered leaves the list unchanged.
        listeners.remove(listener);
    }
    
    /**
     * <p>
     *      Activityの状態を設定します。
     * </p>
     * @params 設定するActivityオブジェクト
     */
    private synchronized void setState(final Activity activity, final ActivityState newState) {
        // An activity with no entry reads as null here and is treated as NULL below.
        ActivityState currentState = activityStates.get(activity.hashCode());
        
        // 未登録ならNULLとして扱う
        if (currentState == null) {
            currentState = ActivityState.NULL;
        }
        
        // Only CREATED may start from an unregistered activity. Any other event for an unknown
        // activity is logged as an error, yet its state is still recorded below.
        if (newState != ActivityState.CREATED) {
            if (currentState == ActivityState.NULL) {
                Logger.warn("ActivityStateManager", "This activity is not registered yet:" + activity);
                Logger.error("ActivityStateManager", "PLEASE CALL Ralnevan.onCreate() at Activity.onCreate().");
            }
        } else {
            if (currentState != ActivityState.NULL) {
                Logger.warn("ActivityStateManager", "This activity is already registered:" + activity + ":" + currentState.name());
            }
        }
        
        boolean isValidStateChanging = false;
        // transitions has entries for every state except NULL. Each public caller passes a fixed
        // non-NULL state, so the lookup always finds a list.
        for (ActivityState as: transitions.get(newState)) {
            if (currentState == as) {
                isValidStateChanging = true;
                break;
            }
        }
        // An invalid change is only logged, and the new state is stored either way. For example,
        // onPause on a RESUMED activity finds PAUSED's list {RESUMED}, matches it, and stores
        // PAUSED with no warning.
        if (!isValidStateChanging) {
            Logger.warn("ActivityStateManager", "Invalid state changing:" + activity + ":" + currentState.name() + " -> " + newState.name());
        }
        
        activityStates.put(activity.hashCode(), newState);
        
        Logger.verbose("ActivityStateManager",
                "Activity's state is changed:" + currentState.name() + " -> " + newState.name());
    }
}
