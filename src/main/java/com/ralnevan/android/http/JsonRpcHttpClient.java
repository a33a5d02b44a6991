/*
 * Sends JSON-RPC 2.0 calls as HTTP POST requests and signs each request before the base client
 * runs it. The constructor refuses missing or empty consumer credentials and builds a User-Agent
 * that differs between plugin mode and native mode. prepareRequest sets an Authorization header,
 * either a bearer token or an OAuth 1 signature, plus an Accept-Language header. With OAuth off,
 * it hands the URL to the signer instead. callMethod wraps the method and params in an envelope
 * and turns the reply into a result, or an Error with an HTTP-style code, for the caller's
 * handler.
 */
package com.ralnevan.android.http;

import com.ralnevan.android.GameSettings;
import com.ralnevan.android.UserSession;
import com.ralnevan.android.http.entity.JsonBody;
import com.ralnevan.android.http.exception.MissingCredentialsException;
import com.ralnevan.android.utils.BuildInfo;
import com.ralnevan.android.utils.Credentials;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.OAuthSigner;
import com.ralnevan.android.utils.RequestParameter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 *      mobageのWebAPIに対してリクエストを送信するクラスです。
 * </p>
 */
final public class JsonRpcHttpClient extends BaseHttpClient  {
    
    /* OAuthで認証するか否か。*/
    private boolean useOAuth = true;
    private Credentials credentials;
    private OAuthSigner signer;
    /**
     * Sent as X-Stat-Session by addHeaders when non-null.
     */
    private String statSession;
    /**
     * 1 selects an OAuth 1 signature and 2 a bearer token. Any other value is reset to 1 on the
     * next prepareRequest.
     */
    private int oauthVersion;
    /**
     * Read only when oauthVersion is 2.
     */
    private String accessToken;
    /**
     * Sent as X-Bank-StoreVisitId by addHeaders when non-null.
     */
    private String storeVisitId;

    /**
     * コンストラクター
     * @throws MissingCredentialsException 必要な認証情報がない場合
     */
    public JsonRpcHttpClient(Credentials credentials,
                             String clientName,
                             String clientVersion,
                             String sdkVersion) throws MissingCredentialsException
    {
        // Ensure that we're not sending jibberish to the server -.-
        boolean requiredCredentialsProvided =
            credentials != null &&
            credentials.getConsumerKey() != null && credentials.getConsumerSecret() != null &&
            credentials.getConsumerKey().length() != 0 &&
            credentials.getConsumerSecret().length() != 0;

        // A null credentials object, a null key or secret, or an empty one all fail here before
        // any field is set.
        if (!requiredCredentialsProvided) {
            throw new MissingCredentialsException();
        }

        // Default OAuth version to 1
        this.credentials = credentials;
        // prepareRequest builds a new signer from the same credentials on every call, replacing
        // this one.
        this.signer = new OAuthSigner(credentials);
        this.statSession = null;
        this.accessToken = null;

        // Setup the UserAgent to idicate plugin name and versions of SDK and plugin
        String ua;
        // Plugin mode gives client name/version, the SDK token and version, then OS name/OS
        // version. Native mode uses a fixed prefix and the build's client version.
        if (GameSettings.isPluginMode()) {
            ua = clientName + "/" + clientVersion + " Ralnevan/" + sdkVersion;
            ua += " " + GameSettings.getOsName();
            ua += "/" + GameSettings.getOsVersion();
        } else {
            ua = "nativesdk-";
            ua += "android";
            ua += "/" + BuildInfo.RALNEVAN_CLIENT_VERSION;
        }
        this.setUserAgent(ua);
        this.oauthVersion = 1;
        this.storeVisitId = null;
        
    }
    
    /**
     * <p>
     *      OAuth v1の認証ヘッダー値を生成します。
     *      フォーム形式のボディのパラメータも署名対象に含めます。
     * </p>
     * @param request HttpRequest オブジェクト
     * @return リクエストから生成したOAuth v1の認証ヘッダー値を返します。
     */
    private String buildOAuthHeader(HttpRequest request) {
        // The parameters are copied, so the extra signing parameters added below are not put into
        // the request itself.
        List<RequestParameter> parametersToSign = new ArrayList<RequestParameter>(request.getParameters());
        if (!GameSettings.isPluginMode()) {
            try {
                // In native mode the user id and the URL-encoded operator name are added to the
                // signature inputs only.
                parametersToSign.add(new RequestParameter("xoauth_requestor_id", UserSession.getInstance().getUserId()));
                parametersToSign.add(new RequestParameter("xoauth_mobile_carrier", 
                        URLEncoder.encode(GameSettings.getInstance().getOperatorName(), "UTF-8")));
            } catch (UnsupportedEncodingException e) {
                // Do nothing. UTF-8 is definitely supported
            }
        }

        // We also have to include the body if it's www-urlencoded
        if (request.getEntity() != null && request.getEntity() instanceof UrlEncodedFormEntity) {
            // A form-encoded body is parsed back into name/value pairs, and each pair is signed as
            // well, with a null value signed as empty, as OAuth 1 requires for such bodies.
            UrlEncodedFormEntity entity = (UrlEncodedFormEntity)request.getEntity();
            try {
                List<NameValuePair> parameters = URLEncodedUtils.parse(entity);
                for (NameValuePair p : parameters) {
                    parametersToSign.add(new RequestParameter(p.getName(), p.getValue() == null ? "" : p.getValue()));
                }
            } catch (IOException e) {
                // An unreadable body stops preparation with an unchecked exception, so the request
                // is never sent.
                throw new RuntimeException("Unable to read request body", e);
            }
        }
        // The signed URL is getBaseUrl() joined with the request path.
        return signer.getAuthorizationHeader( 
                request.getMethod(), getBaseUrl() + request.getPath(),
                (ArrayList) parametersToSign, request.getEntity());
    }

    /**
     * <p>
     *      `BaseHttpClient`のヘッダーに加えて、統計セッションとストア訪問IDのヘッダーを付与します。
     * </p>
     * @param request HttpUriRequest オブジェクト
     */
    @Override
    final void addHeaders(final HttpUriRequest request) {
        // The base headers go first, and each of the two optional headers is added only when its
        // value is set.
        super.addHeaders(request);
        if (statSession != null) {
            request.addHeader("X-Stat-Session", statSession);
        }
        if (storeVisitId != null) {
            Logger.debug("RalnevanHttpClient", "Sending X-Bank-StoreVisitId: " + storeVisitId);
            request.addHeader("X-Bank-StoreVisitId", storeVisitId);
        }
    }
    
    @Override
    public final void prepareRequest(HttpRequest request, AsyncResponseHandler responseHandler) {
        // A new signer is built from the stored credentials on every call.
        signer = new OAuthSigner(credentials);
        
        if (this.useOAuth) {
            String authorizationHeader;
            if (this.oauthVersion == 2) {
                // The header value is the literal prefix followed by the stored token.
                authorizationHeader = "bearer: " + this.accessToken;
            } else if (this.oauthVersion == 1) {
                authorizationHeader = buildOAuthHeader(request);
            } else {
                Logger.error("RalnevanHttpClient", "Unimplemented oauth version used: " + this.oauthVersion + ". Default to v1"); 
                this.oauthVersion = 1;
                authorizationHeader = buildOAuthHeader(request);
            }
            
            request.setHeader("Authorization", authorizationHeader);
            Logger.debug("RalnevanHttpClient", "Authorization Header: (hidden)");

            String language = Locale.getDefault().getLanguage();
            Logger.debug("RalnevanHttpClient", "RalnevanHttpClient - Using locale: " +  language);
            // An empty language code falls back to en.
            if (language.length() == 0) {
                language = "en";
                Logger.error("RalnevanHttpClient", "RalnevanHttpClient - Unable to get default locale for this device, using en instead");
            }
    
            request.setHeader("Accept-Language", language);
        } else {
            // With OAuth off, neither an Authorization nor an Accept-Language header is set. The
            // signer's collectRequestParams gets the full URL and the request instead.
            signer.collectRequestParams( getBaseUrl() + request.getPath(), request);
        }
        // The base prepareRequest runs last, after the headers above are in place.
        super.prepareRequest(request,responseHandler);
    }

    /**
     * <p>
     *      任意のRPCを送信する。
     * </p>
     * @param  method   呼び出すメソッド名
     * @param  params JSON形式のパラメータ。
     * @param  responseHandler 結果を受け取るハンドラ
     */
    public final void callMethod(String method, final JSONObject params, final ApiResponseHandler responseHandler) {
        JSONObject requestBody = new JSONObject();
        
        try {
            requestBody.put("jsonrpc", "2.0");
            requestBody.put("method", method);
            // The id is the current time in whole seconds as a string, so two calls within the
            // same second share an id.
            requestBody.put("id", Long.toString((new Date()).getTime() / 1000));

            requestBody.put("params", params);

            HttpRequest request = new HttpRequest();
            request.setEntity(new JsonBody(requestBody.toString()));
            request.setMethod("POST");
            Logger.verbose("RalnevanHttpClient", "requestBody - " + requestBody.toString());

            ApiResponseHandler jsonResponseHandler = new ApiResponseHandler() {
                @Override
                public final void onResponse(JSONObject response) {
                    // A result that is JSON null gives the caller null, and an object result is
                    // passed on alone. Any other result, such as a number or an array, passes the
                    // whole reply instead.
                    if (response.has("result")) {
                        if (response.isNull("result")) {
                            responseHandler.onResponse((JSONObject) null);
                        } else {
                            // Pass just the result back
                            JSONObject result = response.optJSONObject("result");
                            if (result != null) {
                                responseHandler.onResponse(result);
                            } else {
                                responseHandler.onResponse(response);
                            }
                        }
                    } else if (response.has("error")) {
                        Logger.debug("RalnevanJsonHttpResponseHandler",
                                "The request returns some error:" + response.optString("error"));
                        
                        if (response == null) {
                            Logger.debug("RalnevanJsonHttpResponseHandler", "response is null");
                        } else {
                            // Error codes are mapped like this: a positive code is kept, zero or
                            // missing becomes 200, and -32603 becomes 500. Any other negative
                            // code, for example -32601, becomes 400. A missing error object leaves
                            // the code at 0 and the message at null.
                            JSONObject error = response.optJSONObject("error");
                            int errCode = 0;
                            String errMessage = null;
                            if (error != null) {
                                errCode = error.optInt("code");
                                errMessage = error.optString("message");
                                if (errCode <= 0) {
                                    if (errCode < 0) {
                                        // -32603 は500、それ以外の負のコードは400として扱う
                                        if (errCode == -32603) {
                                            errCode = HttpStatus.SC_INTERNAL_SERVER_ERROR;
                                        } else {
                                            errCode = HttpStatus.SC_BAD_REQUEST;
                                        }
                                    } else {
                                        errCode = HttpStatus.SC_OK;
                                    }
                                }
                            }
                            responseHandler.onError(new com.ralnevan.android.Error(errCode, errMessage), null);
                        }
                    } else {
                        // A reply with neither result nor error gives the caller code 0 with the
                        // message no result.
                        responseHandler.onError(new com.ralnevan.android.Error(0, "no result"), null);
                    }
                }

                @Override
                public final void onError(com.ralnevan.android.Error error, JSONObject json) {
                    responseHandler.onError(error, json);
                } 
                @Override
                public final void onFailure(Throwable error, String content) {
                    responseHandler.onFailure(error, content);
                }
                @Override
                public final void onFinish() {
                    // The inherited onFinish runs first, then the caller's.
                    super.onFinish();
                    responseHandler.onFinish();
                }
            };

            // The request and the wrapping handler go to prepareRequest, which signs the request
            // and hands it to the base client.
            this.prepareRequest(request, jsonResponseHandler);
        } catch (JSONException e) {
            // A failure while building the JSON, or an encoding error from the body, reaches the
            // caller as a BAD_REQUEST error instead of an exception.
            responseHandler.onError(new com.ralnevan.android.Error(ErrorCode.BAD_REQUEST, e), null);
        } catch (UnsupportedEncodingException e) {
            responseHandler.onError(new com.ralnevan.android.Error(ErrorCode.BAD_REQUEST, e), null);
        }
    }
}
