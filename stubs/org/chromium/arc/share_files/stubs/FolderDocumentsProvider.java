/*
 * Serves as the picker's destination in tests: a documents provider over the folder documents in
 * the app's files folder, where a document id is a path below the files folder, so ROOT_ID names
 * the root and createDocument returns ROOT_ID/displayName.
 */
package org.chromium.arc.share_files.stubs;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in, for tests run under Robolectric, for the storage that the system's document picker
 * saves to: a documents provider over the folder "documents" in the app's files folder. A
 * document's id is its path below the files folder, so the root folder's id is "documents".
 */
public class FolderDocumentsProvider extends DocumentsProvider {
    public static final String ROOT_ID = "documents";
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS};

    @Override
    public boolean onCreate() {
        return getFile(ROOT_ID).mkdirs() || getFile(ROOT_ID).isDirectory();
    }

    /** Returns the file or folder that the document id names. */
    public File getFile(String documentId) {
        return new File(getContext().getFilesDir(), documentId);
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(new String[]{Root.COLUMN_ROOT_ID,
                Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS});
        cursor.addRow(new Object[]{ROOT_ID, ROOT_ID, ROOT_ID, Root.FLAG_SUPPORTS_CREATE});
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection)
            throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(DOCUMENT_COLUMNS);
        addRow(cursor, documentId);
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection,
            String sortOrder) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(DOCUMENT_COLUMNS);
        for (String name : getFile(parentDocumentId).list()) {
            addRow(cursor, parentDocumentId + "/" + name);
        }
        return cursor;
    }

    private void addRow(MatrixCursor cursor, String documentId) throws FileNotFoundException {
        File file = getFile(documentId);
        if (!file.exists()) throw new FileNotFoundException(documentId);
        cursor.addRow(new Object[]{documentId, file.getName(),
                file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream",
                file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE
                        : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE});
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        String documentId = parentDocumentId + "/" + displayName;
        File file = getFile(documentId);
        try {
            if (!file.createNewFile()) {
                throw new FileNotFoundException("Cannot create " + documentId);
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return documentId;
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!getFile(documentId).delete()) throw new FileNotFoundException(documentId);
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode,
            CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFile(documentId), ParcelFileDescriptor.parseMode(mode));
    }
}
