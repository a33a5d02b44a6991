/*
 * Supplies a UUID kept as JSON in a shared file on external storage, so the same value is returned
 * across runs. getUuid loads it once per process through readOrCreateUuid. readOrCreateUuid tries
 * readUuid, which parses the file with readJson. On any failure it makes a random UUID and writes
 * it as a JSON object under the key "uuid". Write errors are only printed; the new value is still
 * returned and cached in memory.
 */
package com.ralnevan.android.utils;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class IdGenerator {

  private UUID uuid;

  private static IdGenerator instance = new IdGenerator();

  public static IdGenerator getInstance() {
      return IdGenerator.instance;
  }

  private IdGenerator() {
    // nothing
  }

  /**
   * readOrCreateUuid never returns null, so after the first call the cached value is returned and
   * the file is not read again.
   */
  public UUID getUuid() {
    if (this.uuid == null) {
      File file = new File(Environment.getExternalStorageDirectory(), "com.ralnevan.shared/.uuid.dat");
      this.uuid = readOrCreateUuid(file);
    }
    return this.uuid;
  }

  // static methods

  private static UUID readOrCreateUuid(final File file) {
    UUID uuid = readUuid(file);
    if (uuid == null) {
      uuid = UUID.randomUUID();
      BufferedWriter writer = null;
      try {
        JSONObject json = new JSONObject();
        try {
          json.put("uuid", uuid.toString());
        } catch (JSONException e) {
          e.printStackTrace();
        }
        // Missing parent directories are created first, because FileWriter fails when the
        // directory does not exist.
        File parentFile = file.getParentFile();
        if (parentFile != null) {
        	parentFile.mkdirs();
        }
        writer = new BufferedWriter(new FileWriter(file));
        writer.write(json.toString());
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (writer != null) {
          try {
            writer.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
    return uuid;
  }

  /**
   * Any failure, such as a missing file, malformed JSON, an absent key or an invalid UUID string,
   * returns null, which makes the caller create a new UUID.
   */
  private static UUID readUuid(final File file) {
    try {
      JSONObject json = readJson(file);
      return UUID.fromString(json.getString("uuid"));
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  private static JSONObject readJson(final File file) throws IOException, JSONException {
    BufferedReader reader = null;
    StringBuffer buffer = new StringBuffer();
    try {
      reader = new BufferedReader(new FileReader(file));
      // readLine drops line breaks, so the lines are concatenated with no separator before
      // parsing.
      while (reader.ready()) {
        buffer.append(reader.readLine());
      }
    } finally {
      if (reader != null) {
        reader.close();
      }
    }
    return new JSONObject(buffer.toString());
  }

}
