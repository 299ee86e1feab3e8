package org.chromium.arc.share_files.stubs;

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

/**
 * Stand-in, for tests run under Robolectric, for the app that shares its files: a content provider
 * over the folder "sources" in the app's files folder, where content://authority/name is the file
 * of that name. It answers the display name, the type and reading.
 */
public class FolderSourceProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return getFolder().mkdirs() || getFolder().isDirectory();
    }

    private File getFolder() {
        return new File(getContext().getFilesDir(), "sources");
    }

    /** Returns the file that the Uri names. */
    public File getFile(Uri uri) {
        return new File(getFolder(), uri.getLastPathSegment());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
        File file = getFile(uri);
        if (file.exists()) cursor.addRow(new Object[]{file.getName()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String type = URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }
}
