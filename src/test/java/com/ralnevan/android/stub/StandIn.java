package com.ralnevan.android.stub;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test support: starts the stand-in platform server (stubs/.../PlatformServer) and writes the debug
 * settings file of PLAN.md, external storage /.ralnevan.debug.internal.json, so that the SDK
 * (Ralnevan.initialize reads regions.JP|KR.hostConfig, outside PRODUCTION) and the shell app's Config
 * (the "shellapp" object) talk to it on 127.0.0.1 instead of the hosts the code names.
 *
 * Use, under Robolectric, before Ralnevan.initialize / launching ShellAppProxyActivity:
 *   PlatformServer server = StandIn.start();   // ... @After server.stop();
 * settings(server) gives the JSON if a caller wants to add keys before writeSettings(json).
 */
public final class StandIn {

    private StandIn() {
    }

    /** Starts a server and writes the settings file that points the app at it. */
    public static PlatformServer start() {
        PlatformServer server = PlatformServer.start();
        try {
            writeSettings(settings(server));
        } catch (RuntimeException e) {
            server.stop();
            throw e;
        }
        return server;
    }

    /** The debug settings that point the SDK and the shell app at the server. */
    public static JSONObject settings(PlatformServer server) {
        try {
            JSONObject host = new JSONObject()
                    .put("spWebDomain", server.getHost())
                    .put("spWebSSLUrl", server.getBaseUrl())
                    .put("pfApiDomain", server.getHost())
                    .put("iapApiUrl", server.getBaseUrl())
                    .put("analyticsUrl", server.getBaseUrl() + "/analytics");
            JSONObject regions = new JSONObject()
                    .put("JP", new JSONObject().put("hostConfig", host))
                    .put("KR", new JSONObject().put("hostConfig", new JSONObject(host.toString())));
            JSONObject shellapp = new JSONObject()
                    .put("endpointURL", server.getBaseUrl() + "/game/")
                    .put("domainListURL", server.getBaseUrl() + "/_shellapp_domain_list")
                    .put("domainContainer", "127.0.0.1");
            return new JSONObject()
                    .put("DebugLogEnabled", true)
                    .put("regions", regions)
                    .put("shellapp", shellapp);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes external storage /.ralnevan.debug.internal.json. */
    public static File writeSettings(JSONObject settings) {
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        File file = new File(dir, ".ralnevan.debug.internal.json");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(settings.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("could not write " + file, e);
        }
        return file;
    }
}
