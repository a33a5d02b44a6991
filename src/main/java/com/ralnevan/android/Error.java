/*
 * Holds a code and a description that a caller can set all at once, take from a Throwable, or fill
 * in one at a time with the setters; until set, they are 0 and null.
 */
package com.ralnevan.android;

/**
 * An error reported to SDK callbacks: a code and a description.
 */
public class Error {

    private int code;

    private String description;

    public Error() {
    }

    public Error(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * Uses cause.toString() for the description, so a null cause gives a null description instead
     * of failing.
     */
    public Error(int code, Throwable cause) {
        this(code, cause == null ? null : cause.toString());
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        // For example, code 5 with a null description prints "Error(5): null".
        return "Error(" + code + "): " + description;
    }
}
