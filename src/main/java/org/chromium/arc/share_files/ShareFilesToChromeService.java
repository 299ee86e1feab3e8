/*
 * Copies shared content into a user-picked destination on a background thread while running as a
 * foreground service. onStartCommand posts a notification, takes the source Uris from the intent's
 * ClipData and the destination from the "destination" extra, and passes them to AsyncCopyFiles
 * with the action code. That task either streams the first source into one picked document (code
 * 1) or creates one document per source inside a picked tree (code 2). It records each destination
 * it creates or writes, and on failure it deletes those records. It then posts back to the main
 * thread to show a toast and stop the service for that start id.
 */
package org.chromium.arc.share_files;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import libcore.io.IoUtils;

/**
 * The service initiates the async copying of files to the user-selected destination.
 * {@link AsyncCopyFiles} performs the copy and calls stopSelf when it is done.
 */
public class ShareFilesToChromeService extends Service {
    private static final String TAG = ShareFilesToChromeService.class.getSimpleName();
    private static final String NOTIFICATION_CHANNEL_ID = TAG;
    private static final int FOREGROUND_NOTIFICATION_ID = 42;

    @Override
    public int onStartCommand(Intent incomingIntent, int flags, int startId) {
        NotificationManager notificationManager =
                getSystemService(NotificationManager.class);
        NotificationChannel notificationChannel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID,
                NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(notificationChannel);
        Notification notification =
                new Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(TAG)
                        .build();
        // This runs before the input checks, so even the early-return path has entered the
        // foreground state that a startForegroundService launch requires.
        startForeground(FOREGROUND_NOTIFICATION_ID, notification);

        // A missing extra yields 0, which AsyncCopyFiles rejects as an invalid request and treats
        // as a failed copy.
        int actionCode = incomingIntent.getIntExtra("result", 0);
        ClipData clipData = incomingIntent.getClipData();
        final List<Uri> sourceList = extractUrisFromClipData(clipData);
        final Uri destinationUri = incomingIntent.getParcelableExtra("destination");

        // Null means the intent had no ClipData, and empty means every item lacked a Uri; in both
        // cases no task starts.
        if (sourceList == null || sourceList.isEmpty()) {
            Log.e(TAG, "Unable to retrieve data via getClipData()");
            stopSelf(startId);
            return Service.START_NOT_STICKY;
        }

        AsyncCopyFiles task = new AsyncCopyFiles(
                this, destinationUri, sourceList, actionCode, startId);
        task.execute();
        // With START_NOT_STICKY the system does not recreate a killed service just to call this
        // again with a null intent.
        return Service.START_NOT_STICKY;
    }

    /**
     * Returns a List of Uris from the incoming ClipData, or null if there is no ClipData.
     */
    private List<Uri> extractUrisFromClipData(ClipData clipData) {
        if (clipData == null) return null;
        int clipDataItemCount = clipData.getItemCount();
        ArrayList<Uri> sourceList = new ArrayList<>();
        // Items without a Uri are skipped, so positions in the returned list can differ from
        // ClipData indices.
        for (int i = 0; i < clipDataItemCount; i++) {
            ClipData.Item clipDataItem = clipData.getItemAt(i);
            Uri uri = clipDataItem.getUri();
            if (uri != null) {
                sourceList.add(uri);
            } else {
                Log.e(TAG, "The Uri for item at index " + i + " in clipData is null");
            }
        }
        return sourceList;
    }

    private void showToast(int resourceId) {
        Toast toast = Toast.makeText(this, resourceId, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Returns the default file name for a new file.
     */
    static String getSuggestedNameForUri(Context context, Uri uri, int defaultName) {
        ContentResolver contentResolver = context.getContentResolver();
        final String[] fileDisplayNameColumn = new String[]{OpenableColumns.DISPLAY_NAME};
        Cursor cursor = contentResolver.query(uri, fileDisplayNameColumn, null, null, null);
        try {
            // The name is used only when the query returns exactly one row of the single requested
            // column. Otherwise defaultName is returned as text; for example, index 2 gives "2".
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() == 1
                    && cursor.getColumnCount() == 1) {
                return cursor.getString(0);
            } else {
                return Integer.toString(defaultName);
            }
        } finally {
            // The cursor is closed on both return paths, including when the query returned null.
            IoUtils.closeQuietly(cursor);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Holds one copy request and runs it on a dedicated single-thread executor.
     * mDestinationUriList records each destination written so that deletePartialCopy can undo a
     * failed copy.
     */
    private static class AsyncCopyFiles {
        private final List<Uri> mDestinationUriList = new ArrayList<Uri>();
        private final ShareFilesToChromeService mService;
        private final Uri mDestinationUri;
        private final List<Uri> mSrcUriList;
        private final int mActionCode;
        private final int mStartId;
        private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

        AsyncCopyFiles(ShareFilesToChromeService service, Uri destinationUri,
                List<Uri> sourceList, int actionCode, int startId) {
            mService = service;
            mDestinationUri = destinationUri;
            mSrcUriList = sourceList;
            mActionCode = actionCode;
            mStartId = startId;
        }

        void execute() {
            final Handler handler = new Handler(Looper.getMainLooper());
            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    boolean success = false;
                    // The destination is recorded before it is opened, so if the copy fails the
                    // created document is deleted.
                    if (mActionCode == 1) {
                        mDestinationUriList.add(mDestinationUri);
                        ParcelFileDescriptor dest = getPFD(mDestinationUri, "w");

                        // Only the first source is copied here, and any further sources are
                        // ignored.
                        ParcelFileDescriptor src = getPFD(mSrcUriList.get(0), "r");
                        success = copyFile(src, dest);
                    } else if (mActionCode == 2) {
                        success = createAndCopyFiles(mDestinationUri, mSrcUriList);
                    } else {
                        Log.e(TAG, "Received an invalid request from the activity");
                    }

                    // Rollback finishes on the worker thread before the result is posted, so the
                    // toast reflects the final state.
                    if (!success) {
                        boolean result = deletePartialCopy();
                        Log.e(TAG, "Deleting partially copied files. Success? " + result);
                    }
                    final boolean fSuccess = success;
                    // Toast needs a Looper thread, so the toast and stopSelf run on the main
                    // looper. stopSelf(mStartId) stops the service only if no later start has
                    // arrived since this one.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mService.showToast(fSuccess
                                            ? R.string.files_app
                                            : R.string.rollback_toast);
                            mService.stopSelf(mStartId);
                        }
                    });
                }
            });
            // The submitted copy still runs; the thread then ends instead of idling.
            mExecutor.shutdown();
        }

        /**
         * Copies the contents of ParcelFileDescriptor from to ParcelFileDescriptor to.
         */

        private boolean copyFile(ParcelFileDescriptor from, ParcelFileDescriptor to) {
            // If only one descriptor opened, it is still closed, so a failed open leaks neither.
            if (from == null || to == null) {
                IoUtils.closeQuietly(from);
                IoUtils.closeQuietly(to);
                return false;
            }

            // Data moves in 8192-byte chunks, and the loop ends when read returns -1 at end of
            // stream.
            byte[] buffer = new byte[8192];
            int bytesRead;
            ParcelFileDescriptor.AutoCloseInputStream inputStream =
                    new ParcelFileDescriptor.AutoCloseInputStream(from);
            ParcelFileDescriptor.AutoCloseOutputStream outputStream =
                    new ParcelFileDescriptor.AutoCloseOutputStream(to);
            try {
                while ((bytesRead = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                return true;
            } catch (IOException e) {
                Log.e(TAG, "Cannot read/write file.", e);
                return false;
            } finally {
                // Closing these auto-close streams also closes the descriptors they wrap.
                IoUtils.closeQuietly(inputStream);
                IoUtils.closeQuietly(outputStream);
            }
        }

        private ParcelFileDescriptor getPFD(Uri uri, String mode) {
            try {
                // A FileNotFoundException becomes null, which copyFile reports as a failure.
                return mService.getContentResolver().openFileDescriptor(uri, mode);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Invalid Uri: " + uri + " or mode: " + mode);
                return null;
            }
        }

        /**
         * Copies all the files from srcUriList to treeUri.
         */
        private boolean createAndCopyFiles(Uri treeUri, List<Uri> srcUriList) {
            if (!DocumentsContract.isTreeUri(treeUri)) {
                Log.e(TAG, "Should always receive a treeUri for SEND_MULTIPLE");
                return false;
            }

            // A tree Uri cannot be used directly as a parent, so a document Uri for the tree's
            // root is built for createDocument to add children under.
            String documentId = DocumentsContract.getTreeDocumentId(treeUri);
            Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
            int fileCount = srcUriList.size();
            for (int i = 0; i < fileCount; i++) {
                try {
                    String mimeType = mService.getContentResolver().getType(srcUriList.get(i));
                    // The loop index is the fallback name; for example, a third source with no
                    // display name is created as "2".
                    String defaultName =
                            getSuggestedNameForUri(mService, srcUriList.get(i), i);
                    Uri destFile = DocumentsContract.createDocument(
                            mService.getContentResolver(), documentUri, mimeType, defaultName);
                    if (destFile == null) {
                        Log.e(TAG, "Unable to create a new file");
                        return false;
                    }
                    // The new document is recorded as soon as it exists, so a later copy failure
                    // rolls it back too.
                    mDestinationUriList.add(destFile);

                    ParcelFileDescriptor src = getPFD(srcUriList.get(i), "r");
                    ParcelFileDescriptor dest = getPFD(destFile, "w");

                    boolean result = copyFile(src, dest);
                    if (!result) {
                        Log.e(TAG, "Unable to copy file.");
                        // The loop stops at the first failure, and every document created so far
                        // stays recorded for deletion.
                        return false;
                    }
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "Cannot create the document in the new location.", e);
                    return false;
                }
            }
            return true;
        }

        /**
         * Deletes all the newly copied files to roll back a failed copy.
         */
        private boolean deletePartialCopy() {
            boolean success = true;
            if (mDestinationUriList.isEmpty()) {
                return true;
            }
            for (Uri destinationUri : mDestinationUriList) {
                try {
                    // The non-short-circuit & still attempts to delete every remaining document
                    // after one deletion fails, while keeping the overall result false.
                    success = success
                            & DocumentsContract.deleteDocument(
                            mService.getContentResolver(), destinationUri);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "Unable to find the file to delete.");
                    success = false;
                }
            }
            if (!success) Log.w(TAG, "Task unable to rollback all the new files.");
            return success;
        }
    }
}
