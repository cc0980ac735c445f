/*
 * Reads and writes one field rep's Firestore data through FirestoreRestClient: it lists that rep's
 * media documents a page at a time, creates chat messages, and copies a media file into a fresh
 * folder under the app cache. Media comes either from a stored document whose content is split
 * into numbered base64 parts, or straight from the backend over HTTP; both paths stream into one
 * output file, check the CancelCheck between steps and enforce a 20,000,000 byte cap. Any failed
 * check throws IOException, and cacheToFile then deletes the partial file and its folder.
 */
package com.tellenor.dahab;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import firestore.FirestoreRestClient;

public final class FieldMediaRepository {
  /**
   * Page size for listMediaPage.
   */
  private static final int MAX_MEDIA_PER_PAGE = 60;
  /**
   * Upper bound on a stored media document's parts count.
   */
  private static final int MAX_CHAT_PARTS = 30;
  private static final long MAX_FIELD_MEDIA_BYTES = 20_000_000L;
  /**
   * Cache folders last modified more than 24 hours (86,400,000 ms) before a cacheToFile call are
   * deleted by that call.
   */
  private static final long FIELD_CACHE_TTL_MS = 24 * 60 * 60 * 1000L;
  /**
   * Whitespace, including Unicode separators, stripped from part data before decoding.
   */
  public static final Pattern whitespacePattern = Pattern.compile("[\\s\\p{Z}]+");
  /**
   * Accepts only base64 alphabet characters with up to two trailing padding signs; the length
   * itself is not checked here.
   */
  public static final Pattern base64Pattern = Pattern.compile("[A-Za-z0-9+/]*={0,2}");

  public final String uid;
  public final String repCode;
  public final FirestoreRestClient client;

  public FieldMediaRepository(String uid, String repCode,
      FirestoreRestClient client) {
    this.uid = uid;
    this.repCode = repCode;
    this.client = client;
  }

  /**
   * Returns up to 60 of this rep's media documents, newest createdAtMillis first. Pass the last
   * document of the previous page as after to continue; null starts from the newest.
   */
  public final ArrayList listMediaPage(JSONObject after) throws Exception {
    JSONObject query = buildRepQuery("opsFieldMedia", MAX_MEDIA_PER_PAGE, "createdAtMillis");
    // Document name as second sort key makes the order total, so the cursor can resume between
    // documents that share a timestamp.
    query.getJSONArray("orderBy").put(orderByField("__name__", "DESCENDING"));
    if (after != null) {
      JSONArray values = new JSONArray()
          .put(new JSONObject().put("integerValue",
              Long.toString(after.getLong("createdAtMillis"))))
          .put(new JSONObject().put("referenceValue", after.getString("_name")));
      // before false starts the page just after the given document, so it is not listed twice.
      query.put("startAt", new JSONObject().put("values", values).put("before", false));
    }
    return client.runQuery("", query);
  }

  /**
   * Creates the chat message document with id task.name. If creation fails with anything but
   * IOException or SecurityException, the document is read back, and the call returns normally
   * only when the stored fields equal the ones sent; otherwise the create error is rethrown.
   */
  public final void sendChatMessage(ChatOutboxTask task, String rep) throws Exception {
    FirestoreRestClient rest = client;
    String byName = truncateName(60, rep);
    JSONObject body = new JSONObject();
    String repCode = this.repCode;
    // An empty trimmed rep name falls back to the rep code; both are cut to 60 characters.
    body.put("repCode", repCode).put("from", "rep").put("byUid", uid)
        .put("byName", byName.isEmpty() ? truncateName(60, repCode) : byName)
        .put("says", task.origin).put("kind", (java.lang.String) task.params)
        .put("atMillis", task.timestamp);
    try {
      rest.createChatMessage(task.name, body);
    } catch (Exception error) {
      // These two are rethrown at once, with no read-back.
      if (error instanceof java.io.IOException || error instanceof SecurityException) throw error;
      JSONObject expected;
      try {
        expected = rest.getDocument("opsFieldChat/" + task.name);
      } catch (Exception ignored) {
        // If the read-back fails, the caller sees the create error, not the read error.
        throw error;
      }
      // A differing atMillis or any differing text field means the stored document is not this
      // message.
      if (expected.optLong("atMillis") != task.timestamp) throw error;
      for (String key : new String[] {"repCode", "from", "byUid", "byName", "says", "kind"}) {
        if (!body.getString(key).equals(expected.optString(key))) throw error;
      }
    }
  }

  /**
   * Copies one media file to cacheDir/field_desk/<random UUID>/<name>.<ext> and returns it wrapped
   * with its MIME type. For a stored document the document's repCode must equal this repository's,
   * and its mime and name replace the file's own. The MIME type must be one of the seven listed
   * below or IOException is thrown.
   */
  public final com.google.android.gms.internal.measurement.I1_2 cacheToFile(File cacheDir, FieldMediaFile mediaFile, CancelCheck check)
      throws Exception {
    throwIfCancelled(check);
    JSONObject meta = null;
    if (!mediaFile.isDirect) {
      String docId = mediaFile.docId;
      // Rejects ids that would leave the opsFieldMedia collection path, such as a/b or two dots.
      if (docId.isEmpty() || docId.contains("/") || ".".equals(docId) || "..".equals(docId)) throw new java.io.IOException();
      meta = client.getDocument("opsFieldMedia/" + docId);
      // A document of another rep throws SecurityException; a missing repCode reads as empty.
      if (!repCode.equals(meta.optString("repCode"))) throw new SecurityException();
    }
    String mime = meta == null
        ? mediaFile.mimeType
        : meta.optString("mime").toLowerCase(java.util.Locale.ROOT);
    String ext;
    switch (mime) {
      case "image/jpeg": ext = "jpg"; break;
      case "image/png": ext = "png"; break;
      case "image/webp": ext = "webp"; break;
      case "video/mp4": ext = "mp4"; break;
      case "video/webm": ext = "webm"; break;
      case "video/quicktime": ext = "mov"; break;
      case "application/pdf": ext = "pdf"; break;
      default: ext = "";
    }
    if (ext.isEmpty()) throw new java.io.IOException();
    // The stored name defaults to the file's path; only its base is kept below, since the
    // extension always comes from the MIME type.
    String name = meta == null ? mediaFile.path : meta.optString("name", mediaFile.path);

    File root = new File(cacheDir, "field_desk");
    // Old-folder cleanup runs on each call and ignores failed deletes; plain files at this level
    // are skipped because listFiles returns null for them.
    File[] old = root.listFiles();
    if (old != null) {
      long expired = System.currentTimeMillis() - FIELD_CACHE_TTL_MS;
      for (File item : old) {
        if (item.lastModified() >= expired) continue;
        File[] children = item.listFiles();
        if (children == null) continue;
        for (File child : children) child.delete();
        item.delete();
      }
    }
    // A new folder per call keeps two copies with the same name apart; a failed mkdirs throws
    // IOException.
    File dir = new File(root, java.util.UUID.randomUUID().toString());
    if (!dir.mkdirs()) throw new java.io.IOException();
    // Slashes, backslashes, colons and control characters become hyphens, and leading dots and
    // spaces are dropped: "../a:b.png" becomes "..-a-b.png", then "-a-b.png".
    String safe = name
        .replaceAll("[/\\\\:\\p{Cntrl}]", "-")
        .replaceFirst("^[.\\s\\p{Z}]+", "");
    int dot = safe.lastIndexOf('.');
    // A trailing extension of 1 to 8 letters or digits is removed, so "-a-b.png" becomes "-a-b"
    // and "report.v2.PDF" becomes "report.v2".
    if (dot > 0 && safe.substring(dot + 1).matches("[A-Za-z0-9]{1,8}")) safe = safe.substring(0, dot);
    safe = truncateName(80, safe);
    // A name left empty falls back to field-file.
    if (safe.isEmpty()) safe = "field-file";
    File out = new File(dir, safe + "." + ext);
    // The stream is closed before the catch block below runs.
    try (FileOutputStream stream = new FileOutputStream(out)) {
      if (meta == null) downloadDirect(mediaFile, stream, check);
      else downloadChunks(mediaFile.docId, meta, stream, check);
      throwIfCancelled(check);
    } catch (Throwable error) {
      out.delete();
      out.getParentFile().delete();
      throw error;
    }
    return new com.google.android.gms.internal.measurement.I1_2(out, 24, mime);
  }

  /**
   * One order clause of a Firestore structured query.
   */
  public static JSONObject orderByField(String path, String direction) throws org.json.JSONException {
    return new JSONObject().put("field", new JSONObject().put("fieldPath", path))
        .put("direction", direction);
  }

  /**
   * Structured query over one collection id with a single sort key and a limit; callers append
   * more orderBy entries and cursors.
   */
  public static JSONObject buildQuery(String collection, String orderField, String direction, int limit)
      throws org.json.JSONException {
    return new JSONObject().put("from", new JSONArray().put(new JSONObject().put("collectionId", collection)))
        .put("orderBy", new JSONArray().put(orderByField(orderField, direction))).put("limit", limit);
  }

  /**
   * Adds an equality filter on repCode, so the query returns only this rep's documents.
   */
  public final JSONObject buildRepQuery(String collection, int limit, String orderField) throws org.json.JSONException {
    JSONObject filter = new JSONObject().put("fieldFilter", new JSONObject()
        .put("field", new JSONObject().put("fieldPath", "repCode")).put("op", "EQUAL")
        .put("value", new JSONObject().put("stringValue", repCode)));
    return buildQuery(collection, orderField, "DESCENDING", limit).put("where", filter);
  }

  /**
   * Streams a stored document's parts subcollection into stream, two parts per query, in ascending
   * n then name order. Parts must be numbered 0, 1, 2 and so on with no gaps, and each part's data
   * must decode to at least one byte. The document's parts count (1 to 30) and its size, when
   * positive, must match what was read.
   */
  public final void downloadChunks(String docId, JSONObject meta, FileOutputStream stream, CancelCheck check)
      throws Exception {
    int parts = meta.optInt("parts");
    long size = meta.optLong("size");
    if (parts < 1 || parts > MAX_CHAT_PARTS || size > MAX_FIELD_MEDIA_BYTES) throw new java.io.IOException();
    String cursorName = null;
    long cursorNumber = 0;
    long total = 0;
    while (true) {
      throwIfCancelled(check);
      // A page shorter than 2 means the last part has been read.
      JSONObject query = buildQuery("parts", "n", "ASCENDING", 2);
      query.getJSONArray("orderBy").put(orderByField("__name__", "ASCENDING"));
      // After the first page the cursor is the last part read: cursorNumber - 1 is its n and
      // cursorName its document name.
      if (cursorName != null) {
        // Resume after the last part already read
        JSONArray values = new JSONArray().put(new JSONObject().put("integerValue",
            Long.toString(cursorNumber - 1))).put(new JSONObject().put("referenceValue", cursorName));
        query.put("startAt", new JSONObject().put("values", values).put("before", false));
      }
      ArrayList snapshots = client.runQuery("opsFieldMedia/" + docId, query);
      for (Object snapshotItem : snapshots) {
        JSONObject snapshot = (JSONObject) snapshotItem;
        throwIfCancelled(check);
        long n = cursorNumber;
        // A missing, skipped, repeated or extra part fails here: with parts 3, the snapshots must
        // carry n 0, 1 and 2 in that order, and a fourth fails because n reaches parts.
        if (n >= parts || snapshot.optLong("n", -1) != n) throw new java.io.IOException();
        String encoded = snapshot.getString("data");
        String normalized = whitespacePattern.matcher(encoded).replaceAll("");
        // 880,000 base64 characters decode to at most 660,000 bytes per part.
        if (normalized.length() > 880_000 || !base64Pattern.matcher(normalized).matches()) throw new java.io.IOException();
        byte[] bytes = android.util.Base64.decode(normalized, android.util.Base64.DEFAULT);
        total += bytes.length;
        // The running total may never pass the 20,000,000 byte cap or a positive declared size.
        if (bytes.length == 0 || total > MAX_FIELD_MEDIA_BYTES || size > 0 && total > size) {
          throw new java.io.IOException();
        }
        stream.write(bytes);
        cursorName = snapshot.getString("_name");
        cursorNumber += 1;
      }
      // A full page of 2 may be followed by more; with parts 2, the second query returns nothing
      // and the loop ends.
      if (snapshots.size() != 2) break;
    }
    // Catches a document with fewer parts than declared, or a total short of the declared size.
    if (cursorNumber != parts || size > 0 && total != size) throw new java.io.IOException();
  }

  /**
   * Downloads a direct file from the backend's /media/field/ path with 20 s connect and 25 s read
   * timeouts, requiring status 200.
   */
  public static void downloadDirect(FieldMediaFile mediaFile, FileOutputStream stream, CancelCheck check)
      throws java.io.IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(
        MainActivity.backendUrl + "/media/field/" + mediaFile.path).openConnection();
    connection.setConnectTimeout(20_000);
    connection.setReadTimeout(25_000);
    try {
      if (connection.getResponseCode() != 200) throw new java.io.IOException();
      String contentType = connection.getContentType();
      if (contentType != null && contentType.startsWith("text/")) throw new java.io.IOException();
      long total = 0;
      try (InputStream input = connection.getInputStream()) {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
          // Checked for each buffer of up to 8 KB, so a cancel or an oversize body stops the
          // download mid-stream.
          throwIfCancelled(check);
          total += read;
          if (total > MAX_FIELD_MEDIA_BYTES) throw new java.io.IOException();
          stream.write(buffer, 0, read);
        }
      }
      // getContentLength is -1 when unknown, and then only the empty-body check applies.
      int expected = connection.getContentLength();
      if (total == 0 || expected > 0 && total != expected) throw new java.io.IOException();
    } finally { connection.disconnect(); }
  }

  /**
   * A CancelCheck returning false means stop; it becomes IOException, so callers handle a cancel
   * like any other failure.
   */
  public static void throwIfCancelled(CancelCheck check) throws java.io.IOException {
    if (!check.getAsBoolean()) throw new java.io.IOException();
  }

  /**
   * Trims whitespace, including Unicode space separators, then cuts to at most max chars and drops
   * whitespace left at the new end: with max 3, "ab cd" becomes "ab".
   */
  public static String truncateName(int max, String value) {
    String clean = value.trim().replaceAll("^[\\s\\p{Z}]+|[\\s\\p{Z}]+$", "");
    if (clean.length() <= max) return clean;
    // If the cut would end on a high surrogate, it moves one char earlier so the pair is dropped
    // whole.
    int end = Character.isHighSurrogate(clean.charAt(max - 1)) ? max - 1 : max;
    return clean.substring(0, end).replaceFirst("[\\s\\p{Z}]+$", "");
  }

}
