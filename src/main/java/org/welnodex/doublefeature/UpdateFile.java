/*
 * Content provider that serves cached update packages to other apps through content URIs built by
 * uri, whose only path segment is the file name. getType, openFile and query all pass through
 * file, which rejects any URI that is not a single well-formed name and maps the rest into the
 * cache directory. insert, delete and update always throw.
 */
package org.welnodex.doublefeature;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Exposes only update package files from the cache directory, read-only. Other files and
 * directory paths cannot enter the authority.
 */
public final class UpdateFile extends ContentProvider {
    /**
     * The name is not checked here; a name that file rejects gives a URI that every read refuses.
     */
    static Uri uri(Context context, File file) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".updates")
                .appendPath(file.getName())
                .build();
    }

    private File file(Uri uri) {
        String name = uri.getLastPathSegment();
        // Accepts names like df-update-42.apk or df-update--42.apk; any extra segment, as in
        // a/df-update-1.apk, fails the size check.
        if (uri.getPathSegments().size() != 1 || name == null
                || !name.matches("df-update--?[0-9]+[.]apk")) {
            throw new IllegalArgumentException();
        }
        return new File(getContext().getCacheDir(), name);
    }

    @Override public boolean onCreate() {
        return true;
    }

    @Override public String getType(Uri uri) {
        file(uri);
        return "application/vnd.android.package-archive";
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode but "r", including "w" or "rw", is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] args, String sort) {
        File file = file(uri);
        // A null projection defaults to name and size; other requested columns stay null, and size
        // comes from File.length, which is 0 for a file not present.
        if (projection == null) projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int index = 0; index < projection.length; index++) {
            // The display name is fixed, whichever numbered file is served.
            if (OpenableColumns.DISPLAY_NAME.equals(projection[index])) row[index] = "Double Feature.apk";
            else if (OpenableColumns.SIZE.equals(projection[index])) row[index] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
