/*
 * Resolves the last path segment of a content URI to a regular file in one fixed app directory,
 * then serves it. fileFor does the lookup for both openFile and query, while getType and typeOf
 * only guess a MIME type from the name.
 */
package com.renlera.powerdrive;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

// Serves the files under no_backup/PowerDrive/open to other apps via content:// URIs, read-only.
// Insert, delete and update do nothing.
public final class Files extends ContentProvider {
    static final String AUTHORITY = "com.renlera.powerdrive.files";

    @Override
    public boolean onCreate() { return true; }

    private File fileFor(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        // Rejecting slashes and dot segments limits the name to a single entry directly inside the
        // directory.
        if (name == null || name.contains("/") || name.equals("..") || name.equals(".")) {
            throw new FileNotFoundException("no such file");
        }
        // The directory is resolved from the parent of the app's files directory.
        File base = new File(getContext().getFilesDir().getParentFile(), "no_backup/PowerDrive/open");
        File file = new File(base, name);
        // Missing names and directories both fail this check.
        if (!file.isFile()) throw new FileNotFoundException("no such file");
        return file;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored, so every open is read-only.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        return typeOf(uri.getLastPathSegment());
    }

    static String typeOf(String name) {
        String type = null;
        if (name != null) {
            // Only the last extension counts: "a.tar.GZ" looks up "gz" after lowercasing.
            int dot = name.lastIndexOf('.');
            if (dot >= 0) {
                type = MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
            }
        }
        // A name with no dot or an unknown extension falls back to a generic binary type.
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = fileFor(uri);
            MatrixCursor cursor = new MatrixCursor(
                    new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // The size is the file's length in bytes at query time.
            cursor.addRow(new Object[] {file.getName(), file.length()});
            return cursor;
        } catch (FileNotFoundException e) {
            // Unknown files yield a null cursor rather than an exception.
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
