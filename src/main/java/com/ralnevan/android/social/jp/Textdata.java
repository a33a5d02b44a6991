/*
 * Static helpers that build JSON-RPC params, take a client from RemoteApi.getClient(false) (plain
 * http), and turn each answer or failure into a call on the caller's callback. A JSONException
 * while building params is reported as BAD_REQUEST, and an SDKException from getClient as
 * RALNEVAN_NOT_INITIALIZED, so neither is thrown to the caller. Update and delete share call(),
 * which ignores the response body.
 */
package com.ralnevan.android.social.jp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ralnevan.android.Error;
import com.ralnevan.android.http.ApiResponseHandler;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.RemoteApi;

/**
 * Text data entries kept on the platform server in buckets, through the JSON-RPC methods
 * textdata.getEntries ({bucketId, entryIds} gives {entries}; no ids gives the whole bucket),
 * textdata.createEntry ({bucketId, entry} gives the entry with its id), textdata.updateEntry
 * ({bucketId, entryId, entry}) and textdata.deleteEntry ({bucketId, entryId}).
 */
public final class Textdata {

  /**
   * Never instantiated; every member is static.
   */
  private Textdata() {
  }

  /**
   * One entry: its id (given by the server on create), its owner and its text.
   */
  public static class TextdataEntry {
    private String id;
    private String ownerId;
    private String data;

    public void setFromJson(final JSONObject json) {
      // The null fallback keeps absent fields null rather than "", so toJsonObject later leaves
      // them out.
      this.id = json.optString("id", null);
      this.ownerId = json.optString("ownerId", null);
      this.data = json.optString("data", null);
    }

    public JSONObject toJsonObject() {
      JSONObject json = new JSONObject();
      try {
        // putOpt skips null values, so a new entry with no id yet is sent without an "id" key.
        json.putOpt("id", this.id);
        json.putOpt("ownerId", this.ownerId);
        json.putOpt("data", this.data);
      } catch (JSONException e) {
        // On failure the partly filled object is still returned after the warning.
        Logger.warn("Textdata", "Could not serialize the entry.", e);
      }
      return json;
    }
  }

  public static interface OnGetEntriesComplete {
    public void onSuccess(ArrayList<TextdataEntry> textDataEntries);

    public void onError(Error error);
  }

  public static interface OnCreateEntryComplete {
    public void onSuccess(TextdataEntry textDataEntry);

    public void onError(Error error);
  }

  public static interface OnUpdateEntryComplete {
    public void onSuccess();

    public void onError(Error error);
  }

  public static void getEntries(final String bucketId, final ArrayList<String> entryIds,
      final OnGetEntriesComplete callback) {
    try {
      JSONObject params = new JSONObject();
      params.put("bucketId", bucketId);
      // An empty list still sends "entryIds": [], which differs from passing null.
      if (entryIds != null) {
        params.put("entryIds", new JSONArray(entryIds));
      }
      RemoteApi.getClient(false).callMethod("textdata.getEntries", params, new ApiResponseHandler() {
        @Override
        public void onResponse(JSONObject response) {
          ArrayList<TextdataEntry> entries = new ArrayList<TextdataEntry>();
          // A null response or one without "entries" is not an error: {} gives onSuccess with an
          // empty list.
          JSONArray array = response == null ? null : response.optJSONArray("entries");
          for (int i = 0; array != null && i < array.length(); i++) {
            TextdataEntry entry = new TextdataEntry();
            entry.setFromJson(array.optJSONObject(i));
            entries.add(entry);
          }
          callback.onSuccess(entries);
        }

        @Override
        public void onError(Error error, JSONObject response) {
          callback.onError(error);
        }
      });
    } catch (JSONException e) {
      // JSONException here comes from building params, before any request is sent.
      callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
    } catch (SDKException e) {
      callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
    }
  }

  public static void createEntry(final String bucketId, final TextdataEntry entry,
      final OnCreateEntryComplete callback) {
    try {
      JSONObject params = new JSONObject();
      params.put("bucketId", bucketId);
      // entry must not be null; toJsonObject would throw a NullPointerException to the caller
      // instead of reaching the callback.
      params.put("entry", entry.toJsonObject());
      RemoteApi.getClient(false).callMethod("textdata.createEntry", params, new ApiResponseHandler() {
        @Override
        public void onResponse(JSONObject response) {
          // Unlike getEntries, a null response is an error here, because the response itself is
          // the created entry.
          if (response == null) {
            callback.onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, "no entry in the response"));
            return;
          }
          TextdataEntry result = new TextdataEntry();
          // The whole response object is read as the entry, so its "id" is the one the server
          // assigned.
          result.setFromJson(response);
          callback.onSuccess(result);
        }

        @Override
        public void onError(Error error, JSONObject response) {
          callback.onError(error);
        }
      });
    } catch (JSONException e) {
      callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
    } catch (SDKException e) {
      callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
    }
  }

  public static void updateEntry(final String bucketId, final String entryId, final TextdataEntry entry,
      final OnUpdateEntryComplete callback) {
    try {
      JSONObject params = new JSONObject();
      params.put("bucketId", bucketId);
      params.put("entryId", entryId);
      params.put("entry", entry.toJsonObject());
      // Only JSONException is caught here; call() turns SDKException into a callback error itself.
      call("textdata.updateEntry", params, callback);
    } catch (JSONException e) {
      callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
    }
  }

  public static void deleteEntry(final String bucketId, final String entryId,
      final OnUpdateEntryComplete callback) {
    try {
      JSONObject params = new JSONObject();
      params.put("bucketId", bucketId);
      params.put("entryId", entryId);
      call("textdata.deleteEntry", params, callback);
    } catch (JSONException e) {
      callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
    }
  }

  /**
   * Any response that is not an error counts as success, whatever its body holds.
   */
  private static void call(final String method, final JSONObject params, final OnUpdateEntryComplete callback) {
    try {
      RemoteApi.getClient(false).callMethod(method, params, new ApiResponseHandler() {
        @Override
        public void onResponse(JSONObject response) {
          callback.onSuccess();
        }

        @Override
        public void onError(Error error, JSONObject response) {
          callback.onError(error);
        }
      });
    } catch (SDKException e) {
      callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
    }
  }
}
