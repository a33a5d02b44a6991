package com.ralnevan.android.utils;

import com.ralnevan.android.GameSettings;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.UserSession;
import com.ralnevan.android.http.JsonRpcHttpClient;
import com.ralnevan.android.http.exception.MissingCredentialsException;
import com.ralnevan.android.lang.SDKException;

/**
 * The platform's remote API: the JSON-RPC client for the API host (ServerConfig.getPfApiDomain())
 * and the local error page that the SDK's web views show when a page cannot be loaded.
 */
public final class RemoteApi {

    /** The JSON-RPC endpoint on the API host. */
    private static final String JSON_RPC_PATH = "/api/jsonrpc";

    private RemoteApi() {
    }

    /**
     * A JSON-RPC client signed with the session's credentials.
     *
     * @param secure true for https
     * @throws SDKException when the SDK is not initialized (no server config or consumer credentials)
     */
    public static JsonRpcHttpClient getClient(boolean secure) throws SDKException {
        // The domain is read before the client is built. Below, it is joined with the scheme and
        // JSON_RPC_PATH.
        String apiDomain = ServerConfig.getInstance().getPfApiDomain();
        GameSettings settings = GameSettings.getInstance();
        JsonRpcHttpClient client;
        try {
            // These are the current session's credentials, so each request carries its token.
            client = new JsonRpcHttpClient(UserSession.getInstance().getCredentials(), settings.getAppId(),
                    String.valueOf(settings.getVersionCode()), BuildInfo.getSdkVersion());
        } catch (MissingCredentialsException e) {
            // A missing consumer key or secret is reported as the SDK not being initialized, which
            // Textdata reports as RALNEVAN_NOT_INITIALIZED.
            throw new SDKException("Ralnevan system is not initialized: no consumer credentials.");
        }
        client.setUrl((secure ? "https://" : "http://") + apiDomain + JSON_RPC_PATH);
        return client;
    }

    /**
     * The HTML of the error page: the title and the description, and with closable a link that
     * closes the window (ngcore:///dismiss_window).
     */
    public static String buildErrorPage(String title, String description, boolean closable) {
        StringBuilder html = new StringBuilder();
        html.append("<html><head><meta charset=\"utf-8\">")
            .append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">")
            .append("<style>body{background:#ffffff;color:#222222;font-family:sans-serif;text-align:center;padding:24px}")
            .append("h1{font-size:18px}p{font-size:14px}a{color:#1a55b0}</style></head><body>")
            .append("<h1>").append(escape(title)).append("</h1>")
            .append("<p>").append(escape(description)).append("</p>");
        if (closable) {
            html.append("<p><a href=\"ngcore:///dismiss_window\">&#x2715;</a></p>");
        }
        return html.append("</body></html>").toString();
    }

    private static String escape(String s) {
        // Null shows as empty text.
        if (s == null) {
            return "";
        }
        // "&" must be replaced first; done later, it would turn "&lt;" into "&amp;lt;". Newlines
        // become <br> only after escaping, so that tag stays markup. For example, "a<b", a
        // newline, then "c" gives "a&lt;b<br>c".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("\n", "<br>");
    }
}
