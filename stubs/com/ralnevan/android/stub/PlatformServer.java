/*
 * STAND-IN: the platform server that the SDK and the shell app talk to over HTTP, for runs and tests
 * on this machine. A small com.sun.net.httpserver server on a free 127.0.0.1 port; all state is in
 * memory and every answer is worked out from the request (balances, transactions, receipts, tokens).
 *
 * Use (tests: com.ralnevan.android.stub.StandIn in src/test/java starts it AND writes the debug
 * settings file that points the SDK and the shell app here):
 *   PlatformServer server = PlatformServer.start();   ... server.stop();
 *   server.getBaseUrl()  -> "http://127.0.0.1:<port>",  server.getHost() -> "127.0.0.1:<port>"
 *   State a test may set: addConsumer(key, secret) (requests of a registered consumer key are
 *   OAuth-verified, others are accepted unverified), addDebugAccount(id, pw, userId),
 *   issueToken(userId), setBalance/getBalance,
 *   restrictUser, setBankOpen, addItem, addProduct, createTransaction, addDomain, refuseNextBatch.
 *   What was received: requests(), lastRequest(path), receipts(), stageLogs(), analyticsEvents(),
 *   notificationToken(userId).
 *
 * Endpoints:
 *   POST /api/jsonrpc            JSON-RPC 2.0, OAuth 1.0 header (RemoteApi's client posts here):
 *       bankstatus.get {appId}                          -> {enabled}
 *       bankinventory.get {itemId, fields[]}            -> {id, <fields>}
 *       bankbalance.get {userId:"@me"}                  -> {balance, limitation, state}  (jp.BalanceFactory)
 *       bankdebit.create {transaction:{items[{item:{id},quantity}], comment, state}} -> "<transaction id>"
 *       bankdebit.get {transactionId}                   -> transaction
 *       bankdebit.update {transactionId, transaction:{state}} -> transaction
 *           states: new (created) | open -> authorized (coins held) -> closed (spent) | canceled (coins back); authorized -> open
 *       remotenotification.updateToken {appId, userId, token} -> token
 *       textdata.getEntries {bucketId, entryIds[]}      -> {entries:[entry]}   (social.jp.Textdata)
 *       textdata.createEntry {bucketId, entry}          -> entry with id
 *       textdata.updateEntry {bucketId, entryId, entry} -> entry
 *       textdata.deleteEntry {bucketId, entryId}        -> {id}
 *     errors: {code,message}; -32601 unknown method, -32602 bad params, -32603 internal, 401 no user or
 *     bad signature, 404 unknown id, 409 not enough coins / bad state change.
 *   POST /_api_currency_purchase {method, app_id, user_id, signed_data, signature} -> {status}: 0 credited,
 *       200 already processed, 100 failed (unknown product / not purchased), 103 bad signature. A valid
 *       signature is signReceipt(signed_data) (what a store stand-in hands out for a purchase a test paid).
 *   POST /_api_currency_tr       purchase-stage log {user_id, app_id, order_id, stage, ...} -> {status:0};
 *       400 only for no stage or a body that is not JSON (an empty order_id is taken)
 *   GET  /_sdk_chk_initialize    launch report -> {launch_count}
 *   GET  /_sdk_debug_auth        debug_login_id, debug_login_pw (+ OAuth query) -> {user_id, oauth_token, oauth_token_secret}
 *   POST /analytics              CRLF-joined JSON events -> {"success":true}; refused (503) once after refuseNextBatch()
 *   GET  /_shellapp_domain_list  -> {"domains":[...]} (the shell app's domain list)
 */
package com.ralnevan.android.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlatformServer {

    /** The key the store stand-in's receipts are signed with (see signReceipt). */
    private static final String STORE_KEY = "stand-in-store-key";

    /** One request as the server saw it. */
    public static final class Received {
        public final String method;
        public final String path;
        public final String query;
        public final String authorization;
        public final String body;
        /** True when the OAuth signature was checked against a registered consumer and held. */
        public final boolean verified;

        Received(String method, String path, String query, String authorization, String body, boolean verified) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.authorization = authorization;
            this.body = body;
            this.verified = verified;
        }
    }

    private static final class RpcError extends Exception {
        final int code;

        RpcError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;

    private final Map<String, String> consumers = new HashMap<String, String>();
    private final Map<String, String[]> debugAccounts = new HashMap<String, String[]>();
    /** token -> {secret, userId} */
    private final Map<String, String[]> tokens = new HashMap<String, String[]>();
    private final Map<String, Integer> balances = new HashMap<String, Integer>();
    private final Map<String, Boolean> restricted = new HashMap<String, Boolean>();
    private final Map<String, JSONObject> items = new LinkedHashMap<String, JSONObject>();
    private final Map<String, Integer> products = new HashMap<String, Integer>();
    private final Map<String, JSONObject> transactions = new LinkedHashMap<String, JSONObject>();
    private final Map<String, String> transactionOwners = new HashMap<String, String>();
    private final Map<String, JSONObject> notificationTokens = new HashMap<String, JSONObject>();
    private final Map<String, Map<String, JSONObject>> buckets = new HashMap<String, Map<String, JSONObject>>();
    private final List<String> receipts = new ArrayList<String>();
    private final List<JSONObject> stageLogs = new ArrayList<JSONObject>();
    private final List<JSONObject> analyticsEvents = new ArrayList<JSONObject>();
    private final List<String> domains = new ArrayList<String>();
    private final List<Received> requests = new ArrayList<Received>();
    private boolean bankOpen = true;
    private volatile boolean stopped = false;
    private boolean refuseNextBatch = false;
    private int launchCount = 0;
    private int nextId = 1;

    private PlatformServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "platform-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        domains.add("127.0.0.1");
        domains.add("localhost");
    }

    /** Starts a server on a free loopback port. */
    public static PlatformServer start() {
        try {
            PlatformServer server = new PlatformServer();
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("could not start the stand-in platform server", e);
        }
    }

    public void stop() {
        if (!stopped) {
            stopped = true;
            http.stop(0);
            executor.shutdownNow();
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public String getHost() {
        return "127.0.0.1:" + getPort();
    }

    public String getBaseUrl() {
        return "http://" + getHost();
    }

    // ---- state a test may set -------------------------------------------------------------

    public synchronized void addConsumer(String key, String secret) {
        consumers.put(key, secret);
    }

    public synchronized void addDebugAccount(String loginId, String password, String userId) {
        debugAccounts.put(loginId, new String[] {password, userId});
    }

    /** Issues an access token for a user: {token, secret}. */
    public synchronized String[] issueToken(String userId) {
        String token = "tok" + (nextId++) + Long.toHexString(System.nanoTime());
        String secret = Long.toHexString(Double.doubleToLongBits(Math.random()));
        tokens.put(token, new String[] {secret, userId});
        return new String[] {token, secret};
    }

    public synchronized void setBalance(String userId, int coins) {
        balances.put(userId, coins);
    }

    public synchronized int getBalance(String userId) {
        Integer b = balances.get(userId);
        return b == null ? 0 : b;
    }

    public synchronized void restrictUser(String userId, boolean restrict) {
        restricted.put(userId, restrict);
    }

    public synchronized void setBankOpen(boolean open) {
        bankOpen = open;
    }

    public synchronized void addItem(String id, String name, int price, String imageUrl) {
        try {
            items.put(id, new JSONObject().put("id", id).put("name", name).put("price", price).put("imageUrl", imageUrl));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A store product and the coins one purchase of it credits. */
    public synchronized void addProduct(String productId, int coins) {
        products.put(productId, coins);
    }

    /** A "new" transaction for a user, as a game server would create it: returns its id. */
    public synchronized String createTransaction(String userId, String itemId, int quantity) {
        try {
            JSONObject params = new JSONObject().put("transaction", new JSONObject().put("state", "new")
                    .put("items", new JSONArray().put(new JSONObject().put("item", new JSONObject().put("id", itemId))
                            .put("quantity", quantity))));
            return (String) debitCreate(userId, params);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized void addDomain(String domain) {
        domains.add(domain);
    }

    /** The next analytics batch is refused (HTTP 503, success false). */
    public synchronized void refuseNextBatch() {
        refuseNextBatch = true;
    }

    // ---- what was received ----------------------------------------------------------------

    public synchronized List<Received> requests() {
        return new ArrayList<Received>(requests);
    }

    public synchronized Received lastRequest(String path) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.equals(path)) {
                return requests.get(i);
            }
        }
        return null;
    }

    public synchronized List<String> receipts() {
        return new ArrayList<String>(receipts);
    }

    public synchronized List<JSONObject> stageLogs() {
        return new ArrayList<JSONObject>(stageLogs);
    }

    public synchronized List<JSONObject> analyticsEvents() {
        return new ArrayList<JSONObject>(analyticsEvents);
    }

    public synchronized JSONObject notificationToken(String userId) {
        return notificationTokens.get(userId);
    }

    /** The signature the server accepts for a receipt: Base64(HMAC-SHA1(store key, signedData)). */
    public static String signReceipt(String signedData) {
        return hmacSha1(STORE_KEY, signedData);
    }

    // ---- serving ----------------------------------------------------------------------------

    private void serve(HttpExchange ex) throws IOException {
        String body = readBody(ex.getRequestBody());
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        int status = HttpURLConnection.HTTP_OK;
        String answer;
        synchronized (this) {
            Boolean verified = checkOAuth(ex, path, query, auth, body);
            requests.add(new Received(ex.getRequestMethod(), path, query, auth, body, verified == Boolean.TRUE));
            try {
                if (verified == Boolean.FALSE) {
                    if (path.equals("/api/jsonrpc")) {
                        answer = rpcError(idOf(body), 401, "invalid OAuth signature");
                    } else {
                        status = HttpURLConnection.HTTP_UNAUTHORIZED;
                        answer = new JSONObject().put("error", "invalid OAuth signature").toString();
                    }
                } else if (path.equals("/api/jsonrpc")) {
                    answer = jsonRpc(body, userOf(auth, query));
                } else if (path.equals("/_api_currency_purchase")) {
                    answer = currencyPurchase(body);
                } else if (path.equals("/_api_currency_tr")) {
                    JSONObject log = new JSONObject(body);
                    // The client logs some stages (08 on each bank open) with an empty order id.
                    if (log.optString("stage").length() == 0) {
                        status = HttpURLConnection.HTTP_BAD_REQUEST;
                        answer = new JSONObject().put("status", 100).toString();
                    } else {
                        stageLogs.add(log);
                        answer = new JSONObject().put("status", 0).toString();
                    }
                } else if (path.equals("/_sdk_chk_initialize")) {
                    launchCount++;
                    answer = new JSONObject().put("launch_count", launchCount).toString();
                } else if (path.equals("/_sdk_debug_auth")) {
                    Map<String, String> q = parseQuery(query);
                    String[] account = debugAccounts.get(q.get("debug_login_id"));
                    if (account == null || !account[0].equals(q.get("debug_login_pw"))) {
                        status = HttpURLConnection.HTTP_UNAUTHORIZED;
                        answer = new JSONObject().put("error", "invalid debug login").toString();
                    } else {
                        String[] token = issueToken(account[1]);
                        answer = new JSONObject().put("user_id", account[1]).put("oauth_token", token[0])
                                .put("oauth_token_secret", token[1]).toString();
                    }
                } else if (path.equals("/analytics")) {
                    status = analyticsBatch(body);
                    answer = new JSONObject().put("success", status == HttpURLConnection.HTTP_OK).toString();
                } else if (path.equals("/_shellapp_domain_list")) {
                    answer = new JSONObject().put("domains", new JSONArray(domains)).toString();
                } else {
                    status = HttpURLConnection.HTTP_NOT_FOUND;
                    answer = "{\"error\":\"not found\"}";
                }
            } catch (JSONException e) {
                status = HttpURLConnection.HTTP_BAD_REQUEST;
                answer = "{\"error\":\"malformed JSON\"}";
            }
        }
        byte[] bytes = answer.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private int analyticsBatch(String body) {
        if (refuseNextBatch) {
            refuseNextBatch = false;
            return HttpURLConnection.HTTP_UNAVAILABLE;
        }
        List<JSONObject> batch = new ArrayList<JSONObject>();
        for (String line : body.split("\r\n")) {
            if (line.trim().length() == 0) {
                continue;
            }
            try {
                batch.add(new JSONObject(line));
            } catch (JSONException e) {
                return HttpURLConnection.HTTP_BAD_REQUEST;
            }
        }
        if (batch.isEmpty()) {
            return HttpURLConnection.HTTP_BAD_REQUEST;
        }
        analyticsEvents.addAll(batch);
        return HttpURLConnection.HTTP_OK;
    }

    private String currencyPurchase(String body) throws JSONException {
        JSONObject req = new JSONObject(body);
        String signedData = req.optString("signed_data");
        String userId = req.optString("user_id");
        if (signedData.length() == 0 || !signReceipt(signedData).equals(req.optString("signature"))) {
            return new JSONObject().put("status", 103).toString();
        }
        if (receipts.contains(signedData)) {
            return new JSONObject().put("status", 200).toString();
        }
        // v3 receipts are one purchase; v1 receipts carry orders[].
        JSONObject data = new JSONObject(signedData);
        JSONArray orders = data.optJSONArray("orders");
        if (orders == null) {
            orders = new JSONArray().put(data);
        }
        int credit = 0;
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            Integer coins = products.get(order.optString("productId"));
            if (coins == null || order.optInt("purchaseState", -1) != 0 || userId.length() == 0) {
                return new JSONObject().put("status", 100).toString();
            }
            credit += coins;
        }
        receipts.add(signedData);
        balances.put(userId, getBalance(userId) + credit);
        return new JSONObject().put("status", 0).toString();
    }

    // ---- JSON-RPC ---------------------------------------------------------------------------

    private String jsonRpc(String body, String userId) throws JSONException {
        JSONObject req = new JSONObject(body);
        Object id = req.opt("id");
        if (!"2.0".equals(req.optString("jsonrpc")) || req.optString("method").length() == 0) {
            return rpcError(id, -32600, "invalid request");
        }
        JSONObject params = req.optJSONObject("params");
        if (params == null) {
            params = new JSONObject();
        }
        try {
            Object result = call(req.getString("method"), params, userId);
            return new JSONObject().put("jsonrpc", "2.0").put("id", id).put("result", result).toString();
        } catch (RpcError e) {
            return rpcError(id, e.code, e.getMessage());
        } catch (JSONException e) {
            return rpcError(id, -32602, "invalid params: " + e.getMessage());
        } catch (RuntimeException e) {
            return rpcError(id, -32603, "internal error: " + e);
        }
    }

    private Object call(String method, JSONObject params, String userId) throws RpcError, JSONException {
        if (method.equals("bankstatus.get")) {
            return new JSONObject().put("enabled", bankOpen);
        }
        if (method.equals("bankinventory.get")) {
            JSONObject item = items.get(params.getString("itemId"));
            if (item == null) {
                throw new RpcError(404, "no such item: " + params.getString("itemId"));
            }
            JSONObject out = new JSONObject().put("id", item.getString("id"));
            JSONArray fields = params.optJSONArray("fields");
            for (int i = 0; fields != null && i < fields.length(); i++) {
                out.put(fields.getString(i), item.opt(fields.getString(i)));
            }
            return fields == null ? item : out;
        }
        if (method.startsWith("textdata.")) {
            return textdata(method, params, need(userId));
        }
        String user = need(userId);
        if (method.equals("bankbalance.get")) {
            return new JSONObject().put("balance", getBalance(user)).put("limitation", 0)
                    .put("state", restricted.get(user) == Boolean.TRUE ? "restricted" : "enabled");
        }
        if (method.equals("bankdebit.create")) {
            return debitCreate(user, params);
        }
        if (method.equals("bankdebit.get")) {
            return ownTransaction(user, params.getString("transactionId"));
        }
        if (method.equals("bankdebit.update")) {
            JSONObject tx = ownTransaction(user, params.getString("transactionId"));
            changeState(user, tx, params.getJSONObject("transaction").getString("state"));
            return tx;
        }
        if (method.equals("remotenotification.updateToken")) {
            JSONObject token = params.getJSONObject("token");
            notificationTokens.put(user, token);
            return token;
        }
        throw new RpcError(-32601, "method not found: " + method);
    }

    private static String need(String userId) throws RpcError {
        if (userId == null) {
            throw new RpcError(401, "no user: sign in first");
        }
        return userId;
    }

    private Object debitCreate(String user, JSONObject params) throws RpcError, JSONException {
        JSONObject in = params.getJSONObject("transaction");
        JSONArray lines = in.getJSONArray("items");
        JSONArray outLines = new JSONArray();
        int total = 0;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            String itemId = line.getJSONObject("item").getString("id");
            JSONObject item = items.get(itemId);
            int quantity = line.getInt("quantity");
            if (item == null || quantity <= 0) {
                throw new RpcError(-32602, "bad item line: " + line);
            }
            total += item.getInt("price") * quantity;
            outLines.put(new JSONObject().put("item", new JSONObject(item.toString())).put("quantity", quantity));
        }
        String id = "tx-" + (nextId++);
        JSONObject tx = new JSONObject().put("id", id).put("state", "new").put("items", outLines)
                .put("comment", in.optString("comment")).put("total", total)
                .put("published", System.currentTimeMillis() / 1000);
        String state = in.optString("state", "new");
        if (!state.equals("new")) {
            changeState(user, tx, state);
        }
        transactions.put(id, tx);
        transactionOwners.put(id, user);
        return id;
    }

    private JSONObject ownTransaction(String user, String id) throws RpcError {
        JSONObject tx = transactions.get(id);
        if (tx == null || !user.equals(transactionOwners.get(id))) {
            throw new RpcError(404, "no such transaction: " + id);
        }
        return tx;
    }

    private void changeState(String user, JSONObject tx, String to) throws RpcError, JSONException {
        String from = tx.getString("state");
        int total = tx.getInt("total");
        if ((from.equals("new") || from.equals("open")) && to.equals("authorized")) {
            if (restricted.get(user) == Boolean.TRUE) {
                throw new RpcError(409, "balance restricted");
            }
            if (getBalance(user) < total) {
                throw new RpcError(409, "not enough coins");
            }
            balances.put(user, getBalance(user) - total);
        } else if (from.equals("authorized") && (to.equals("canceled") || to.equals("open"))) {
            balances.put(user, getBalance(user) + total);
        } else if (!(from.equals("authorized") && to.equals("closed")) && !((from.equals("new") || from.equals("open")) && to.equals("canceled"))
                && !from.equals(to)) {
            throw new RpcError(409, "cannot change a transaction from " + from + " to " + to);
        }
        tx.put("state", to).put("updated", System.currentTimeMillis() / 1000);
    }

    private Object textdata(String method, JSONObject params, String user) throws RpcError, JSONException {
        String bucketId = params.getString("bucketId");
        Map<String, JSONObject> bucket = buckets.get(bucketId);
        if (bucket == null) {
            bucket = new LinkedHashMap<String, JSONObject>();
            buckets.put(bucketId, bucket);
        }
        if (method.equals("textdata.getEntries")) {
            JSONArray ids = params.optJSONArray("entryIds");
            JSONArray out = new JSONArray();
            if (ids == null || ids.length() == 0) {
                for (JSONObject e : bucket.values()) {
                    out.put(e);
                }
            }
            for (int i = 0; ids != null && i < ids.length(); i++) {
                if (bucket.containsKey(ids.getString(i))) {
                    out.put(bucket.get(ids.getString(i)));
                }
            }
            return new JSONObject().put("entries", out);
        }
        if (method.equals("textdata.createEntry")) {
            JSONObject entry = new JSONObject(params.getJSONObject("entry").toString());
            String id = "entry-" + (nextId++);
            entry.put("id", id).put("writerId", user).put("ownerId", user)
                    .put("published", System.currentTimeMillis() / 1000);
            bucket.put(id, entry);
            return entry;
        }
        String entryId = params.getString("entryId");
        JSONObject old = bucket.get(entryId);
        if (old == null) {
            throw new RpcError(404, "no such entry: " + entryId);
        }
        if (method.equals("textdata.updateEntry")) {
            JSONObject entry = new JSONObject(params.getJSONObject("entry").toString());
            entry.put("id", entryId).put("writerId", user).put("ownerId", old.opt("ownerId"))
                    .put("published", old.opt("published")).put("updated", System.currentTimeMillis() / 1000);
            bucket.put(entryId, entry);
            return entry;
        }
        if (method.equals("textdata.deleteEntry")) {
            bucket.remove(entryId);
            return new JSONObject().put("id", entryId);
        }
        throw new RpcError(-32601, "method not found: " + method);
    }

    private static String rpcError(Object id, int code, String message) {
        try {
            return new JSONObject().put("jsonrpc", "2.0").put("id", id == null ? JSONObject.NULL : id)
                    .put("error", new JSONObject().put("code", code).put("message", message)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object idOf(String body) {
        try {
            return new JSONObject(body).opt("id");
        } catch (JSONException e) {
            return null;
        }
    }

    // ---- OAuth 1.0 ---------------------------------------------------------------------------

    /** The user a request acts for: the owner of its access token, else the xoauth_requestor_id. */
    private String userOf(String auth, String query) {
        Map<String, String> p = oauthParams(auth, query);
        String[] token = tokens.get(p.get("oauth_token"));
        if (token != null) {
            return token[1];
        }
        String requestor = p.get("xoauth_requestor_id");
        return requestor == null || requestor.length() == 0 || requestor.equals("null") ? null : requestor;
    }

    /**
     * null when the request is not signed by a registered consumer; otherwise whether the
     * HMAC-SHA1 signature (and the body hash, when sent) hold.
     */
    private Boolean checkOAuth(HttpExchange ex, String path, String query, String auth, String body) {
        Map<String, String> p = oauthParams(auth, query);
        String secret = consumers.get(p.get("oauth_consumer_key"));
        if (secret == null || !p.containsKey("oauth_signature")) {
            return null;
        }
        if (p.containsKey("oauth_body_hash") && !p.get("oauth_body_hash").equals(sha1Base64(body))) {
            return false;
        }
        String[] token = tokens.get(p.get("oauth_token"));
        String key = enc(secret) + "&" + (token == null ? "" : enc(token[0]));
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().equals("oauth_signature")) {
                sorted.put(enc(e.getKey()), enc(e.getValue()));
            }
        }
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            normalized.append(normalized.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        String url = "http://" + ex.getRequestHeaders().getFirst("Host") + path;
        String base = ex.getRequestMethod().toUpperCase() + "&" + enc(url) + "&" + enc(normalized.toString());
        return hmacSha1(key, base).equals(p.get("oauth_signature"));
    }

    /** The oauth_ and xoauth_ parameters of the Authorization header, plus the query parameters. */
    private static Map<String, String> oauthParams(String auth, String query) {
        Map<String, String> p = parseQuery(query);
        if (auth != null && auth.startsWith("OAuth ")) {
            for (String part : auth.substring(6).split(",")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    String value = part.substring(eq + 1).trim();
                    if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
                        value = value.substring(1, value.length() - 1);
                    }
                    p.put(part.substring(0, eq).trim(), dec(value));
                }
            }
        }
        return p;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> p = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    p.put(dec(pair.substring(0, eq)), dec(pair.substring(eq + 1)));
                }
            }
        }
        return p;
    }

    /** RFC 3986 percent-encoding, as OAuth 1.0 asks. */
    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hmacSha1(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha1Base64(String data) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(data.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }
}
