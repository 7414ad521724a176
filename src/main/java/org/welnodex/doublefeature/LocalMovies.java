/*
 * Keeps imported videos in the app's files directory, one folder per movie named by a UUID from
 * its source, holding a "movie" file and a "title" file. copy reads a content Uri with its display
 * name and size, while fetch downloads over HTTPS, following redirects by hand and checking every
 * hop's addresses. Both hand the stream to store, which writes into a ".pending-" folder, checks
 * length and video content, then renames the folder into place. Leftover pending folders are
 * deleted at the start of the next copy.
 */
package org.welnodex.doublefeature;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

final class LocalMovies {
  private static File root(Context context) {
    return new File(context.getFilesDir(), "imported-movies");
  }

  static File movie(Context context, String id) {
    return new File(new File(root(context), id), "movie");
  }

  /**
   * The 36-character hex-and-dash filter excludes ".pending-" work folders; newest first, and an
   * empty array when the root is missing.
   */
  static File[] list(Context context) {
    File[] movies = root(context).listFiles(file -> file.isDirectory()
        && file.getName().matches("[a-f0-9-]{36}"));
    if (movies == null) return new File[0];
    Arrays.sort(movies, (left, right) ->
        Long.compare(right.lastModified(), left.lastModified()));
    return movies;
  }

  /**
   * Falls back to "Imported video" when the title file can't be read.
   */
  static String title(File file) {
    try {
      return new String(Files.readAllBytes(new File(file, "title").toPath()), StandardCharsets.UTF_8);
    } catch (IOException missing) {
      return "Imported video";
    }
  }

  /**
   * Deletes only direct children and then the folder, matching the one-level layout store creates.
   */
  static void remove(File file) throws IOException {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) Files.deleteIfExists(child.toPath());
    }
    Files.deleteIfExists(file.toPath());
  }

  static String copy(Context context, Uri uri) throws IOException {
    File directory = root(context);
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IOException("Could not open app storage.");
    }
    // Clears work folders from interrupted imports, since store's mkdir fails if the same pending
    // name exists.
    File[] stale = directory.listFiles(file -> file.getName().startsWith(".pending-"));
    if (stale != null) {
      for (File failed : stale) remove(failed);
    }
    // A name-based UUID always maps the same Uri to the same folder, which is how repeat imports
    // are caught.
    String id = UUID.nameUUIDFromBytes(uri.toString().getBytes(StandardCharsets.UTF_8)).toString();
    if (new File(directory, id).exists()) return title(new File(directory, id)) + " is already in Downloads.";
    String name = "Imported video";
    // -1 means unknown; store skips its space and length checks unless the size is positive.
    long expected = -1;
    try (Cursor metadata = context.getContentResolver().query(uri,
        new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
      if (metadata != null && metadata.moveToFirst()) {
        int nameColumn = metadata.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeColumn = metadata.getColumnIndex(OpenableColumns.SIZE);
        if (nameColumn >= 0 && !metadata.isNull(nameColumn)) name = metadata.getString(nameColumn);
        if (sizeColumn >= 0 && !metadata.isNull(sizeColumn)) expected = metadata.getLong(sizeColumn);
      }
    }
    // store rejects a null stream inside its cleanup block, so the work folder is still removed.
    try (InputStream input = context.getContentResolver().openInputStream(uri)) {
      return store(directory, id, name, expected, input);
    }
  }

  static String fetch(
      Context context, String sourceId, String sourceTitle, String firstAddress, String seatToken)
      throws IOException {
    File directory = root(context);
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
    // Hashing sourceId gives a stable folder, so a second fetch of the same source returns early.
    String id = UUID.nameUUIDFromBytes(sourceId.getBytes(StandardCharsets.UTF_8)).toString();
    if (new File(directory, id).exists()) {
      return sourceTitle + " is already in Downloads.";
    }
    String address = firstAddress;
    // At most six requests are made; a sixth redirect response ends the loop and throws.
    for (int redirects = 0; redirects < 6; redirects += 1) {
      URL url = new URL(address);
      // Every hop, including redirect targets, must be https with a host and no user info.
      if (!"https".equals(url.getProtocol())
          || url.getUserInfo() != null
          || url.getHost().isEmpty()) {
        throw new IOException();
      }
      // Refuse hosts that resolve to local, private or multicast addresses.
      for (InetAddress candidate : InetAddress.getAllByName(url.getHost())) {
        byte[] bytes = candidate.getAddress();
        // The fc/fe byte test catches IPv6 unique local addresses (fc00::/7), which
        // isSiteLocalAddress doesn't cover.
        if (candidate.isLoopbackAddress()
            || candidate.isSiteLocalAddress()
            || candidate.isLinkLocalAddress()
            || candidate.isAnyLocalAddress()
            || candidate.isMulticastAddress()
            || (bytes.length == 16 && (bytes[0] & 0xfe) == 0xfc)) {
          throw new IOException();
        }
      }
      HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
      try {
        // Following redirects by hand makes each Location target pass the checks above.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // Uncompressed transfer keeps the content length comparable with the bytes store counts.
        connection.setRequestProperty("Accept-Encoding", "identity");
        // The seat token goes only with the first request, never to a redirect target.
        if (redirects == 0 && seatToken != null) connection.setRequestProperty("X-Seat", seatToken);
        int code = connection.getResponseCode();
        // A 3xx without Location falls through and fails the 200 check.
        if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null) {
          address = new URL(url, connection.getHeaderField("Location")).toString();
          continue;
        }
        String type = connection.getContentType();
        // Lowercasing makes the match case-insensitive; parameters after a semicolon, such as a
        // charset, are allowed.
        if (code != 200 || type == null || !type.toLowerCase(Locale.ROOT)
            .matches("(video/(mp4|webm|quicktime|x-m4v)|application/octet-stream)(;.*)?")) {
          throw new IOException();
        }
        try (InputStream input = connection.getInputStream()) {
          // getContentLengthLong gives -1 when the length is unknown, so store skips the size
          // checks.
          return store(directory, id, sourceTitle, connection.getContentLengthLong(), input);
        }
      } finally {
        connection.disconnect();
      }
    }
    throw new IOException();
  }

  private static String store(File directory, String id, String name, long expected, InputStream input)
      throws IOException {
    File target = new File(directory, id);
    // This upfront check applies only when the size is known.
    if (expected > directory.getUsableSpace()) {
      throw new IOException("There isn\u2019t enough storage for this movie.");
    }
    File work = new File(directory, ".pending-" + id);
    // mkdir fails if the work folder already exists, such as during a concurrent import of the
    // same id.
    if (!work.mkdir()) throw new IOException("Could not start the import.");
    try {
      File file = new File(work, "movie");
      long size = 0;
      try (FileOutputStream output = new FileOutputStream(file)) {
        if (input == null) throw new IOException("Could not open this file.");
        byte[] buffer = new byte[128 * 1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
          // Checks free space near each 8 MiB boundary: true when size mod 8 MiB is below the 128
          // KiB buffer, e.g. at 0 and at 8 MiB + 64 KiB, where 65536 < 131072.
          if (size % (8 * 1024 * 1024L) < buffer.length
              && work.getUsableSpace() < 16 * 1024 * 1024L) {
            throw new IOException("Low storage.");
          }
          output.write(buffer, 0, count);
          size += count;
        }
        // Syncing before the rename means the published folder's file is on disk.
        output.getFD().sync();
      }
      // Rejects empty files and, when the size is known, any length mismatch.
      if (size == 0 || (expected > 0 && size != expected)) {
        throw new IOException("The file was incomplete. Try adding it again.");
      }
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      try {
        retriever.setDataSource(file.getAbsolutePath());
        // The retriever reports "yes" only when the file has a video track.
        if (!"yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO))) {
          throw new IOException("Choose a playable video file.");
        }
      } finally {
        retriever.release();
      }
      Files.write(new File(work, "title").toPath(), name.getBytes(StandardCharsets.UTF_8));
      // The rename makes the finished folder appear under its id in one step, so list never sees a
      // partial import.
      if (!work.renameTo(target)) throw new IOException("Could not save the imported movie.");
      return name + " is ready offline.";
    } finally {
      // After a successful rename the work folder is gone; on any failure it still exists and is
      // deleted.
      if (work.exists()) remove(work);
    }
  }
}
