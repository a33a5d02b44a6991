/*
 * Runs the domain-list download off the UI thread and reports back through the subclass's four
 * hooks on the main looper. execute calls showDialog on the caller's thread and reads the URL from
 * Config, and then a new thread downloads and parses the list. Its result is posted to the UI
 * thread as dismissDialog followed by doResponse, and any exception is posted as onFailed.
 * Config.getInstance returns null until Config.initialize has run, so that must happen before
 * execute.
 */
package jp.obtarel.shellappclient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import jp.obtarel.shellappclient.local.Config;

/**
 * Downloads the domain list, the hosts that the web view may show, from Config's domain-list URL
 * (a GET answered with {"domains": [host names]}, e.g. {"domains": ["127.0.0.1", ".example.com"]}). The
 * download runs on its own thread; showDialog runs before it, and dismissDialog and then doResponse
 * or onFailed after it, on the UI thread.
 */
public abstract class DomainListTask {
    private static final String TAG = DomainListTask.class.getSimpleName();
    private static final int TIMEOUT_MS = 15000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public DomainListTask(Context context) {
    }

    protected abstract void showDialog();

    protected abstract void dismissDialog();

    protected abstract void onFailed(Throwable e);

    protected abstract void doResponse(ArrayList<String> list);

    public void execute() {
        showDialog();
        // The URL is read on the calling thread before the worker starts.
        final String url = Config.getInstance().getDomainListURL();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final ArrayList<String> list = download(url);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog();
                            doResponse(list);
                        }
                    });
                } catch (final Exception e) {
                    Log.w(TAG, "domain list download failed: " + e);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onFailed(e);
                        }
                    });
                }
            }
        }, TAG).start();
    }

    private static ArrayList<String> download(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        try {
            // Any status other than 200, even another 2xx code, is thrown as an IOException and
            // reaches onFailed.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new java.io.IOException("HTTP " + conn.getResponseCode() + " for " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies until read returns -1 at the end of the stream. The body is decoded as UTF-8
            // only once it is whole, so a multi-byte character split across buffers stays intact.
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            // A body that isn't a JSON object, or that lacks a domains array, throws
            // JSONException; getString turns a non-string element into its text.
            JSONArray array = new JSONObject(out.toString("UTF-8")).getJSONArray("domains");
            ArrayList<String> list = new ArrayList<String>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
            return list;
        } finally {
            conn.disconnect();
        }
    }
}
