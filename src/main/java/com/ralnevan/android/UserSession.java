/*
 * A process-wide singleton that holds the OAuth consumer key and secret, the user's token and
 * token secret, and the user's id, id hash and nickname flag. Every accessor is synchronized on
 * the instance, so a pair such as token and secret is written in one step.
 */
package com.ralnevan.android;

import com.ralnevan.android.utils.Credentials;

/**
 * The session of the app and the user: the OAuth credentials and the logged-in user.
 */
public final class UserSession {

    private static final UserSession instance = new UserSession();

    /**
     * Starts with a null consumer key and secret until setConsumerInfo runs.
     */
    private Credentials credentials = new Credentials(null, null);

    private String userId;

    private String userIdHash;

    private boolean nicknameRegistered;

    private UserSession() {
    }

    public static UserSession getInstance() {
        return instance;
    }

    public synchronized void setConsumerInfo(String consumerKey, String consumerSecret) {
        // Replaces the Credentials object and copies the current token and secret into the new
        // one, so a new consumer key keeps the user logged in; anyone holding the old object still
        // sees the old key.
        Credentials next = new Credentials(consumerKey, consumerSecret);
        next.setToken(credentials.getToken());
        next.setTokenSecret(credentials.getTokenSecret());
        credentials = next;
    }

    public synchronized void setAuthToken(String token, String tokenSecret) {
        credentials.setToken(token);
        credentials.setTokenSecret(tokenSecret);
    }

    /**
     * Returns the stored object itself. Later setAuthToken and reset calls change what the caller
     * holds, but setConsumerInfo swaps in a new object instead.
     */
    public synchronized Credentials getCredentials() {
        return credentials;
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    public synchronized void setUserIdHash(String userIdHash) {
        this.userIdHash = userIdHash;
    }

    public synchronized boolean isNicknameRegistered() {
        return nicknameRegistered;
    }

    public synchronized void setNicknameRegistered(boolean registered) {
        this.nicknameRegistered = registered;
    }

    /**
     * Forgets the user and the user's token; the app's consumer key and secret stay.
     */
    public synchronized void reset() {
        userId = null;
        userIdHash = null;
        nicknameRegistered = false;
        credentials.setToken(null);
        credentials.setTokenSecret(null);
    }
}
