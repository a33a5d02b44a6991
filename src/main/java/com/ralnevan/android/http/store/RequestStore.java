package com.ralnevan.android.http.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Persistent queue of request bodies that could not be sent, kept in an SQLite database so that
 * they outlive the process. Whoever walks the queue to resend it holds the read lock, so only
 * one retry chain runs at a time; the lock is released by releaseLock, not by this class.
 */
public final class RequestStore extends SQLiteOpenHelper {
   /**
    * Not persisted. Each new instance, and each process, starts unlocked, so the lock only
    * excludes callers sharing this instance.
    */
   private final AtomicBoolean locked = new AtomicBoolean(false);

   public RequestStore(Context context) {
      // Schema version 1. onUpgrade does nothing, so raising the version needs migration code
      // there.
      super(context, "ralnevan_requests.db", null, 1);
   }

   @Override
   public void onCreate(SQLiteDatabase db) {
      // AUTOINCREMENT never reuses ids, so id order is insertion order.
      db.execSQL("CREATE TABLE requests (id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL, body TEXT NOT NULL)");
   }

   @Override
   public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
   }

   /**
    * Returns false without waiting when another caller holds the lock.
    */
   public boolean acquireReadLock() {
      return this.locked.compareAndSet(false, true);
   }

   public void releaseLock() {
      // Unlocks no matter who calls it, whether or not that caller holds the lock.
      this.locked.set(false);
   }

   /**
    * The oldest stored request, or null when the store is empty.
    */
   public synchronized StoredRequest nextRequest() {
      // Sorted by id with a limit of 1, so this is the oldest row. The kind column is not read.
      Cursor cursor = getReadableDatabase().query("requests", new String[] {"id", "body"}, null, null, null, null, "id", "1");
      try {
         // The row stays until delete(id), so a caller whose resend fails reads the same row again
         // next time.
         return cursor.moveToFirst() ? new StoredRequest(cursor.getLong(0), cursor.getString(1)) : null;
      } finally {
         cursor.close();
      }
   }

   public synchronized void store(String kind, String body) {
      ContentValues values = new ContentValues();
      values.put("kind", kind);
      values.put("body", body);
      getWritableDatabase().insert("requests", null, values);
   }

   public synchronized void delete(long id) {
      // An id with no row deletes nothing.
      getWritableDatabase().delete("requests", "id = ?", new String[] {Long.toString(id)});
   }
}
