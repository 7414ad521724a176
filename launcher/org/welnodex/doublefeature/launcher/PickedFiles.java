/*
 * The device's document picker for the launcher's "pick FILE": serves each picked file as a content
 * URI with its display name, size and type, read-only.
 */
package org.welnodex.doublefeature.launcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The launcher registers this provider under AUTHORITY with Robolectric; the static map is shared
 * between add, which the launcher calls, and every provider instance the app's resolver reaches.
 */
public class PickedFiles extends ContentProvider {
    public static final String AUTHORITY = "org.welnodex.launcher.picked";
    /**
     * Keyed by file name alone, so picking two files with the same name from different folders
     * leaves the name pointing at the later one.
     */
    private static final Map<String, File> files = new ConcurrentHashMap<>();

    public static Uri add(File file) {
        files.put(file.getName(), file);
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(file.getName()).build();
    }

    private static File file(Uri uri) throws FileNotFoundException {
        File file = files.get(uri.getLastPathSegment());
        // An unknown name throws FileNotFoundException, which openFile passes on and query turns
        // into a null cursor.
        if (file == null) throw new FileNotFoundException(uri.toString());
        return file;
    }

    @Override public boolean onCreate() { return true; }

    /**
     * The type is guessed from the name's extension and is null when the extension is not known.
     */
    @Override public String getType(Uri uri) { return URLConnection.guessContentTypeFromName(uri.getLastPathSegment()); }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored, so a file is only ever opened read-only.
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        File file;
        try { file = file(uri); } catch (FileNotFoundException missing) { return null; }
        // Without a projection the cursor has the name and size columns; any column it does not
        // know gets null, and selection, arguments and sort are ignored.
        if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++)
            row[i] = OpenableColumns.DISPLAY_NAME.equals(projection[i]) ? file.getName() : OpenableColumns.SIZE.equals(projection[i]) ? (Object) file.length() : null;
        cursor.addRow(row);
        return cursor;
    }

    /**
     * Writes are not supported.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
