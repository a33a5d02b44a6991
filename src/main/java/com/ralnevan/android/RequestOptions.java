package com.ralnevan.android;

/**
 * Options for loading a page in an SDK dialog.
 */
public class RequestOptions {
    /**
     * These are the defaults of every new instance; callers set only the fields they change.
     */
    public boolean showDialog = true;
    public boolean cancelable = true;
    public boolean clearHistory = false;
    public boolean fullscreen = false;
    public boolean show = true;
    public boolean closeOnBack = true;
    public boolean useTimeout = true;
    public boolean restartPending = false;
}
