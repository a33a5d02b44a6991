/*
 * Builds every hash and signature on three private helpers: utf8, digest and hmac. These turn
 * checked exceptions into IllegalStateException, so callers need no checked handling and a missing
 * algorithm surfaces as an unchecked error. The outputs differ in encoding: lowercase hex for
 * hash, standard Base64 without line breaks for the OAuth values, and URL-safe unpadded Base64 for
 * the JWT.
 */
package com.ralnevan.android.utils;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.InvalidKeyException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes and signatures of the SDK.
 */
public final class HashUtils {

    private HashUtils() {
    }

    /**
     * Strings are always encoded as UTF-8, so the same text gives the same bytes whatever the
     * platform's default charset is.
     */
    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] digest(String algorithm, String s) {
        try {
            return MessageDigest.getInstance(algorithm).digest(utf8(s));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmac(String algorithm, String key, String data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            // The key text is UTF-8 encoded and tagged with the same algorithm name the Mac uses.
            mac.init(new SecretKeySpec(utf8(key), algorithm));
            return mac.doFinal(utf8(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (InvalidKeyException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The SHA-1 hash of a device identifier, in lowercase hex; null stays null.
     */
    public static String hash(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest("SHA-1", s)) {
            // Each byte becomes exactly two digits, so 0x0a prints as "0a" and a 20-byte SHA-1
            // digest gives 40 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * The OAuth body hash: Base64 of the SHA-1 of the body.
     */
    public static String hashBody(String body) {
        // A null body is hashed as "", so null and "" give the same value.
        return Base64.encodeToString(digest("SHA-1", body == null ? "" : body), Base64.NO_WRAP);
    }

    /**
     * The OAuth HMAC-SHA1 signature of a base string, in Base64.
     */
    public static String signHmacSha1(String key, String baseString) {
        // NO_WRAP keeps the result on one line with no trailing newline, which the default flags
        // would add.
        return Base64.encodeToString(hmac("HmacSHA1", key, baseString), Base64.NO_WRAP);
    }

    /**
     * A compact JSON web token of the claims, signed with the secret. Only HS256 is supported.
     */
    public static String encodeJwt(JSONObject claims, String secret, String algorithm) {
        // Any other value, null included, throws before any work is done.
        if (!"HS256".equals(algorithm)) {
            throw new IllegalArgumentException("unsupported algorithm:" + algorithm);
        }
        JSONObject header = new JSONObject();
        try {
            header.put("alg", algorithm);
            header.put("typ", "JWT");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // JWT segments use base64url: '-' and '_' in place of '+' and '/', and no '=' padding.
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        String signingInput = Base64.encodeToString(utf8(header.toString()), flags) + "."
                + Base64.encodeToString(utf8(claims.toString()), flags);
        // The HMAC-SHA256 is taken over the ASCII text "header.claims", keyed by the secret. The
        // token is then header.claims.signature.
        String signature = Base64.encodeToString(hmac("HmacSHA256", secret, signingInput), flags);
        return signingInput + "." + signature;
    }
}
