package com.ralnevan.android.http.store;

/**
 * A request body kept in the RequestStore, with the row id that deletes it once it is sent.
 */
public final class StoredRequest {
   private final long id;
   private final String body;

   /**
    * Package-private: only classes in this package create these.
    */
   StoredRequest(long id, String body) {
      this.id = id;
      this.body = body;
   }

   public long getId() {
      return this.id;
   }

   public String getBody() {
      return this.body;
   }
}
