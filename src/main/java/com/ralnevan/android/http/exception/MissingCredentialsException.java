/*
 * A checked exception with a fixed message, so callers must catch it or declare it.
 */
package com.ralnevan.android.http.exception;

/**
 * <p>
 *      リクエストの署名に必要な認証情報（コンシューマーキーとシークレット）がない場合の例外です。
 * </p>
 */
public class MissingCredentialsException extends Exception {

    private static final long serialVersionUID = 1L;

    public MissingCredentialsException() {
        super("consumer key and secret are required");
    }
}
