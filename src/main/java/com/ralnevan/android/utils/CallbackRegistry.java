package com.ralnevan.android.utils;

import java.util.HashMap;

/**
 * Keeps callbacks under an id while a request that will answer them is pending. push gives the
 * id; the answer names it in text form, which pop takes.
 */
public final class CallbackRegistry {

    private static CallbackRegistry instance;

    private final HashMap<String, Object> callbacks = new HashMap<String, Object>();

    private int nextId = 0;

    private CallbackRegistry() {
    }

    /**
     * This replaces any earlier instance, so callbacks still pending in it are lost and ids
     * restart at 1.
     */
    public static CallbackRegistry createInstance() {
        instance = new CallbackRegistry();
        return instance;
    }

    /**
     * Returns null until createInstance has run.
     */
    public static CallbackRegistry getInstance() {
        return instance;
    }

    public synchronized int push(Object callback) {
        int id = ++nextId;
        callbacks.put(String.valueOf(id), callback);
        return id;
    }

    /**
     * Returns null for an unknown id or one already popped, so each callback is handed out at most
     * once.
     */
    public synchronized Object pop(String id) {
        return callbacks.remove(id);
    }
}
