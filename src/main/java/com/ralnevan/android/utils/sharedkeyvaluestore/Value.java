package com.ralnevan.android.utils.sharedkeyvaluestore;

/**
 * A value kept in a {@link KeyValueStore}, in its stored (serialized) form.
 */
public class Value {

    /**
     * The value is null when built with no argument. Subclasses supply their own getData instead.
     */
    private String data;

    public Value() {
    }

    public Value(String data) {
        this.data = data;
    }

    /** The stored form of the value. */
    public String getData() {
        return data;
    }
}
