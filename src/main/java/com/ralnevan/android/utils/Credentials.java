package com.ralnevan.android.utils;

/**
 * OAuth credentials of the session: the app's consumer key and secret and the user's token and
 * token secret.
 */
public class Credentials {

    private String consumerKey;

    private String consumerSecret;

    private String token;

    private String tokenSecret;

    /**
     * The token and token secret stay null until their setters run.
     */
    public Credentials(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }

    /**
     * All four fields are copied, so later setToken calls on either object leave the other
     * unchanged.
     */
    public Credentials(Credentials other) {
        this.consumerKey = other.consumerKey;
        this.consumerSecret = other.consumerSecret;
        this.token = other.token;
        this.tokenSecret = other.tokenSecret;
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    /**
     * The key that signs the SDK's JSON web tokens: the consumer secret.
     */
    public String getSecret() {
        return consumerSecret;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTokenSecret() {
        return tokenSecret;
    }

    public void setTokenSecret(String tokenSecret) {
        this.tokenSecret = tokenSecret;
    }
}
