/*
 * Wraps the jp Textdata entry calls for the kr package. Each static method passes its arguments to
 * the jp method of the same name and relays the outcome to a kr callback. Entries that come back
 * as jp objects are copied into kr TextdataEntry objects by a JSON round trip (toJsonObject, then
 * setFromJson), so callers only see the kr type. Errors are forwarded unchanged.
 */
package com.ralnevan.android.social.kr;

import java.util.ArrayList;

import org.json.JSONObject;

import com.ralnevan.android.Error;

public final class Textdata {

  /**
   * Declares no fields of its own, so its state is whatever the jp base class stores, and an
   * instance can be passed anywhere the jp type is expected.
   */
  public static class TextdataEntry extends com.ralnevan.android.social.jp.Textdata.TextdataEntry {

    /**
     * Fills a fresh instance through the inherited setFromJson, the same step the callbacks below
     * use to convert jp entries.
     */
    public static TextdataEntry createFromJson(final JSONObject json) {
      TextdataEntry entry = new TextdataEntry();
      entry.setFromJson(json);
      return entry;
    }
  }

  public static interface OnGetEntriesComplete {

    public void onSuccess(ArrayList<TextdataEntry> textDataEntries);
    
    public void onError(Error error);
  }
  
  /**
   * The list given to onSuccess is a new list with one kr entry for each jp entry, in the same
   * order; an empty jp result gives an empty list.
   */
  public static void getEntries(final String bucketId, final ArrayList<String> entryIds,
          final OnGetEntriesComplete callback) {
    com.ralnevan.android.social.jp.Textdata.getEntries(bucketId, entryIds,
        new com.ralnevan.android.social.jp.Textdata.OnGetEntriesComplete() {

          @Override
          public void onSuccess(ArrayList<com.ralnevan.android.social.jp.Textdata.TextdataEntry> textDataEntries) {
            ArrayList<TextdataEntry> textDataEntriesKR = new ArrayList<TextdataEntry>();
            // A jp instance cannot be cast to the kr subclass, so each one is serialized to JSON
            // and read back into a new kr entry.
            for (com.ralnevan.android.social.jp.Textdata.TextdataEntry entry : textDataEntries) {
              TextdataEntry entryKR = new TextdataEntry();
              entryKR.setFromJson(entry.toJsonObject());
              textDataEntriesKR.add(entryKR);
            }
            callback.onSuccess(textDataEntriesKR);
          }

          @Override
          public void onError(Error error) {
              callback.onError(error);
          }
        });
  }

  public static interface OnCreateEntryComplete {

    public void onSuccess(TextdataEntry textDataEntry);
    
    public void onError(Error error);
  }
  
  public static void createEntry(final String bucketId, final TextdataEntry entry,
          final OnCreateEntryComplete callback) {
    // The kr entry goes as it is, because it extends the jp one.
    com.ralnevan.android.social.jp.Textdata.createEntry(
        bucketId,
        entry,
        new com.ralnevan.android.social.jp.Textdata.OnCreateEntryComplete() {

            @Override
            public void onSuccess(com.ralnevan.android.social.jp.Textdata.TextdataEntry textDataEntry) {
                // The created entry comes back with the jp type and is converted by the same JSON
                // round trip that getEntries uses.
                TextdataEntry textDataEntryKR = new TextdataEntry();
                textDataEntryKR.setFromJson(textDataEntry.toJsonObject());

                callback.onSuccess(textDataEntryKR);
            }

            @Override
            public void onError(Error error) {
                callback.onError(error);
            }
       });
  }

  public static interface OnUpdateEntryComplete {
    public void onSuccess();
    public void onError(Error error);
  }
    
  /**
   * A plain relay, because update success carries no data and only the callback type differs.
   */
  public static void updateEntry(final String bucketId, final String entryId, final TextdataEntry entry,
          final OnUpdateEntryComplete callback) {
    com.ralnevan.android.social.jp.Textdata.updateEntry(
        bucketId,
        entryId,
        entry,
        new com.ralnevan.android.social.jp.Textdata.OnUpdateEntryComplete() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(Error error) {
                callback.onError(error);
            }
       });
  }

  /**
   * Uses OnUpdateEntryComplete as its callback type, so delete and update report completion the
   * same way.
   */
  public static void deleteEntry(final String bucketId, final String entryId,
          final OnUpdateEntryComplete callback) {
    com.ralnevan.android.social.jp.Textdata.deleteEntry(
        bucketId,
        entryId,
        new com.ralnevan.android.social.jp.Textdata.OnUpdateEntryComplete() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onError(Error error) {
                callback.onError(error);
            }
       });
  }
}
