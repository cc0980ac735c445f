/*
 * Immutable description of one field media file, either a stored document found by docId or a
 * direct file addressed by path.
 */
package com.tellenor.dahab;

import java.util.Locale;

public final class FieldMediaFile {
  public final String docId;
  public final String path;
  public final String displayName;
  public final String mimeType;
  public final long size;
  public final boolean isDirect;

  public FieldMediaFile(String docId, String name, String mime, String pathOverride, long size,
      boolean isDirect) {
    this.docId = docId;
    this.path = pathOverride;
    String shownName = name;
    // An empty name falls back to the path, and if that is empty too, to a fixed label.
    if (shownName.isEmpty()) shownName = !pathOverride.isEmpty() ? pathOverride : "\u0645\u0644\u0641";
    this.displayName = shownName;
    this.mimeType = mime.toLowerCase(Locale.ROOT);
    this.size = size;
    this.isDirect = isDirect;
  }

  public static FieldMediaFile create(String path, String displayName) {
    // Direct file with no docId and size 0; a path ending in .pdf is typed application/pdf and
    // anything else video/mp4.
    return new FieldMediaFile("", displayName, path.endsWith(".pdf") ? "application/pdf" : "video/mp4", path, 0, true);
  }

}
