package com.ralnevan.android.utils;

/**
 * A request parameter: a key and its value.
 */
public class RequestParameter<K, V> {

    public final K key;

    public final V value;

    /**
     * Both fields are final, so the pair never points to another key or value.
     */
    public RequestParameter(K key, V value) {
        this.key = key;
        this.value = value;
    }
}
