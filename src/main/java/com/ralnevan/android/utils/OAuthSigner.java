/*
 * Signs HTTP requests with OAuth 1.0 HMAC-SHA1. Each signing path fills the sorted parameters map
 * with percent-encoded pairs and oauth_ fields, then builds the signature base string. It signs
 * that string with the consumer secret and token secret. collectRequestParams writes the oauth
 * fields and the signature into an HttpRequest. getAuthorizationHeader also adds a body hash and
 * takes credentials from UserSession. It builds an "OAuth" header once and caches it on the
 * object. collectParameters and collectRequestParams need credentials from the constructor or
 * setCredentials beforehand.
 */
package com.ralnevan.android.utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

import com.ralnevan.android.GameSettings;
import com.ralnevan.android.UserSession;
import com.ralnevan.android.http.HttpRequest;

public final class OAuthSigner {

    /**
     * One shared generator supplies the nonce characters for every instance.
     */
    private static final SecureRandom NONCE_RANDOM = new SecureRandom();

    /**
     * A TreeMap keeps keys in sorted order, which gives the parameter order that the base string
     * and the header are built in.
     */
    private TreeMap<String, String> parameters;
    private Credentials credentials;
    private String timestamp;

    /**
     * Built by getAuthorizationHeader; while it is non-null that method returns it as is, and
     * reset sets it back to null.
     */
    private String authHeader;
    
    public OAuthSigner() {
        reset();
    }

    public OAuthSigner(final Credentials credentials) {
        reset();
        setCredentials(credentials);
    }
    
    /**
     * Clears the cached header and starts an empty map; credentials and timestamp are kept.
     */
    private void reset() {
        authHeader = null;
        parameters = new TreeMap<String, String>();
    }

    /**
     * Joins entries in key order as key=value pairs separated by "&", for example {b=2, a=1} gives
     * "a=1&b=2"; values are used exactly as stored.
     */
    public String normalizedParams() {
        String str = "";
        int count = 0;
        for (String key : parameters.keySet()) {
            if (count != 0) {
                str = str + "&";
            }
            String value = parameters.get(key);
            str = str + key + "=" + value;
            count++;
        }
        return str;
    }
    
    public void setCredentials(final Credentials credentials) {
    	this.credentials = new Credentials(credentials);
    }
    
    /**
     * Does not call reset, so entries from earlier calls on the same object stay in the map. The
     * base string is built before oauth_signature is added, so the signature never covers itself.
     */
    public void collectParameters(final String httpMethod, String url, TreeMap<String, String> bodyParams) {
        try {
            for (String key : bodyParams.keySet()) {
                String value = bodyParams.get(key);
                parameters.put(urlEncode(key), urlEncode(value));
            }
            this.parameters.put("oauth_consumer_key", urlEncode(credentials.getConsumerKey()));
            this.parameters.put("oauth_nonce", urlEncode(generateNonce()));
            this.parameters.put("oauth_signature_method", urlEncode("HMAC-SHA1"));
            this.parameters.put("oauth_timestamp", urlEncode(getTimestamp()));
            this.parameters.put("oauth_token", urlEncode(credentials.getToken()));
            this.parameters.put("oauth_version", urlEncode("1.0"));
            String base = buildBaseString(httpMethod, url, parameters);
            String sig = signBaseString(base);
            this.parameters.put("oauth_signature", urlEncode(sig));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like collectParameters, but it first replaces the credentials with the session's and adds
     * oauth_body_hash of the raw body before signing.
     */
    private void collectBodyParameters(final String httpMethod, String url, TreeMap<String, String> bodyParams,
            String requestBody) {
    	this.credentials = UserSession.getInstance().getCredentials();
        try {
            for (String key : bodyParams.keySet()) {
                String value = bodyParams.get(key);
                parameters.put(urlEncode(key), urlEncode(value));
            }
            this.parameters.put("oauth_consumer_key", urlEncode(credentials.getConsumerKey()));
            this.parameters.put("oauth_nonce", urlEncode(generateNonce()));
            this.parameters.put("oauth_signature_method", urlEncode("HMAC-SHA1"));
            this.parameters.put("oauth_timestamp", urlEncode(getTimestamp()));
            this.parameters.put("oauth_token", urlEncode(credentials.getToken()));
            this.parameters.put("oauth_version", urlEncode("1.0"));
            String bodyHash = HashUtils.hashBody(requestBody);
            this.parameters.put("oauth_body_hash", urlEncode(bodyHash));
            String base = buildBaseString(httpMethod, url, parameters);
            String sig = signBaseString(base);
            this.parameters.put("oauth_signature", urlEncode(sig));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }    
    
    /**
     * Resets the map, adds the oauth fields to the request, then copies every request parameter
     * into the map to build the base string. oauth_token is added only when it is non-empty. Keys
     * are taken as is and values are encoded, and the cast means each value must be a String.
     */
    public void collectRequestParams(String absoluteURL, HttpRequest httpRequest) {
        try {
            reset();
            httpRequest.addParameter("oauth_consumer_key", credentials.getConsumerKey());
            httpRequest.addParameter("oauth_nonce", generateNonce());
            httpRequest.addParameter("oauth_signature_method", "HMAC-SHA1");
            httpRequest.addParameter("oauth_timestamp", getTimestamp());
            String token = credentials.getToken();
            if (token != null && token.length() > 0) {
            	httpRequest.addParameter("oauth_token", credentials.getToken());
            }
            httpRequest.addParameter("oauth_version", "1.0");
            
            for (RequestParameter<String, Object> param : httpRequest.getParameters()) {
                parameters.put(param.key, urlEncode((String) param.value));
            }
            
            String baseString = buildBaseString(httpRequest.getMethod(), absoluteURL, parameters);
            
            httpRequest.addParameter("oauth_signature", signBaseString(baseString));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
    
    public String getAuthorizationHeader(final String httpMethod, String url, ArrayList<RequestParameter<String, String>> requestParameters, 
            HttpEntity httpEntity) {
    	
        // Only the first call on an object builds the header; later calls ignore their arguments
        // and return the cached string.
        if (authHeader == null) {
        	reset();
            TreeMap<String, String> bodyParams = new TreeMap<String, String>();
            for (RequestParameter<String, String> param : requestParameters) {
                bodyParams.put(param.key, param.value);
            }
    
            String postBody = "";
            
            try {
                // If the body cannot be read, postBody stays empty, and the hash of the empty
                // string is signed.
                postBody = EntityUtils.toString(httpEntity);
            } catch (ParseException e) {
                Logger.d("OAuth", "could not stringfy request body:" + httpEntity, e);
            } catch (IOException e) {
                Logger.d("OAuth", "could not stringfy request body:" + httpEntity, e);
            }
            
            collectBodyParameters(httpMethod, url, bodyParams, postBody);
    
            this.authHeader = "OAuth ";
            int count = 0;
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
    
                String key = entry.getKey();
                String value = entry.getValue();
    
                // Only oauth_ and xoauth_ keys go into the header; other parameters are signed but
                // not listed in it.
                if (key.startsWith("oauth_") || key.startsWith("xoauth_")) {
                    if (count != 0) {
                        this.authHeader = this.authHeader + ",";
                    }
                    try {
                        // In the US region the stored value is encoded a second time. For example,
                        // "a b" is stored as "a%20b" and sent as "a%2520b".
                        this.authHeader = this.authHeader
                                + key
                                + "=\""
                                + (GameSettings.isUsRegion() ? urlEncode(value) : value)
                                + "\"";
                        count++;
                    } catch (UnsupportedEncodingException e) {
                        Logger.d("OAuth", "could not encode header string:" + value, e);
                    }
                }
            }
        }
        return this.authHeader;
    }    
    
    private static String buildBaseString(final String httpMethod, String url, TreeMap<String, String> paramMap) {
        String normalizedParams = "";
        int count = 0;
        for (String key : paramMap.keySet()) {
            if (count != 0) {
                normalizedParams = normalizedParams + "&";
            }
            String value = paramMap.get(key);
            normalizedParams = normalizedParams + key + "=" + value;
            count++;
        }

        String baseString = "";
        try {
            baseString = urlEncode(httpMethod) + "&";
            baseString = baseString + urlEncode(url) + "&";
            baseString = baseString + urlEncode(normalizedParams);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return baseString;
    }
    
    /**
     * The HMAC key is the consumer secret and the token secret joined by "&", with an empty token
     * secret when it is null, for example "cs&".
     */
    private String signBaseString(String baseString) {
            return HashUtils.signHmacSha1(credentials.getConsumerSecret() + "&" + (credentials.getTokenSecret() == null ? "" : credentials.getTokenSecret()), baseString);
    }
    
    /**
     * Six characters, each drawn from 62 letters and digits.
     */
    private static String generateNonce() {
            StringBuffer buffer = new StringBuffer(6);
            String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

            for (int i = 0; i < 6; i++)
                buffer.append(alphabet.charAt(NONCE_RANDOM.nextInt(alphabet.length())));

            return new String(buffer);
    }

    /**
     * Uses the timestamp field when it is set; otherwise it takes the current time in whole
     * seconds, for example 1234567 ms gives "1234".
     */
    private String getTimestamp() {
    	if (timestamp != null) {
    		return timestamp;
    	} else {
    		return Long.toString(TimeUnit.SECONDS.convert(new Date().getTime(), TimeUnit.MILLISECONDS));
    	}
    }
    
    public Credentials getCredentials() {
    	return credentials;
    }

    /**
     * Example: URLEncoder turns "a b*~" into "a+b*%7E", and the replacements turn that into
     * "a%20b%2A~".
     */
    private static String urlEncode(String s) throws UnsupportedEncodingException {
        // Null passes through as null rather than throwing. OAuth 1.0 percent-encodes as RFC 3986 does.
        return s == null ? null : URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
