/*
 * Takes a share intent, asks the user where the shared content should go, and hands that choice to
 * ShareFilesToChromeService for copying. ACTION_SEND opens a create-document picker with a
 * suggested file name under request code 1. ACTION_SEND_MULTIPLE opens a folder-tree picker under
 * request code 2. onActivityResult reads the launching intent again for the sources and starts the
 * service in the foreground. It passes the picked Uri as "destination" and the request code as
 * "result", which the service uses to choose between a single-file and a multi-file copy.
 */
package org.chromium.arc.share_files;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * Opens a document creator if a single file is being copied and opens a folder picker otherwise.
 */
public class ShareFilesToChromeActivity extends Activity {
    private static final String TAG = ShareFilesToChromeActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent incomingIntent = getIntent();
        if (incomingIntent == null) {
            finish();
            return;
        }

        Uri incomingUri = incomingIntent.getData();
        ClipData incomingClipData = incomingIntent.getClipData();
        String incomingAction = incomingIntent.getAction();

        // With neither a data Uri nor ClipData there is nothing to copy, so the activity ends
        // before any picker opens.
        if (incomingUri == null && incomingClipData == null) {
            finish();
            return;
        }

        if (Intent.ACTION_SEND.equals(incomingAction)) {
            Intent copyIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            copyIntent.addCategory(Intent.CATEGORY_OPENABLE);
            copyIntent.setType(incomingIntent.getType());
            // The first ClipData item takes precedence over getData(), so a send carrying both
            // names the file after the clip item.
            if (incomingClipData != null && incomingClipData.getItemAt(0) != null) {
                incomingUri = incomingClipData.getItemAt(0).getUri();
            }
            if (incomingUri != null) {
                // A defaultName of 0 means the suggested title becomes "0" when the provider
                // yields no single display name.
                String title = ShareFilesToChromeService.getSuggestedNameForUri(
                        getApplicationContext(), incomingUri, 0);
                copyIntent.putExtra(Intent.EXTRA_TITLE, title);
                // Code 1 is forwarded as the "result" extra, and the service reads it as a
                // single-file copy.
                startActivityForResult(copyIntent, 1);
                setResult(Activity.RESULT_OK);
            } else {
                Log.e(TAG, "Unable to retrieve the file's Uri.");
                finish();
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(incomingAction)) {
            Intent copyIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // Code 2 is forwarded the same way and selects the service's folder copy, which
            // creates one document per source.
            startActivityForResult(copyIntent, 2);
            setResult(Activity.RESULT_OK);
        }
    }

    /**
     * Copies the incoming files to the user-specified location. If a single file is being copied,
     * requestCode = 1 and data.getData() returns its Uri. If multiple files are being copied,
     * requestCode = 2 and data.getData() returns the treeUri.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            Log.i(TAG, "Bad response received. resultCode: " + resultCode);
            finish();
            return;
        }

        if (data == null || data.getData() == null) {
            Log.e(TAG, "Incomplete information received");
            finish();
            return;
        }

        Uri copyDestinationUri = data.getData();
        // Sources come from the launching intent, not from the picker result. When that intent has
        // no ClipData, its data Uri is wrapped in a one-item ClipData, so the service can read
        // every source from getClipData().
        ClipData clipData = getIntent().getClipData();
        Uri incomingUri = getIntent().getData();
        Intent serviceIntent = new Intent();
        serviceIntent.setComponent(
                new ComponentName("org.chromium.arc.share_files",
                                  "org.chromium.arc.share_files.ShareFilesToChromeService"));
        serviceIntent.putExtra("destination", copyDestinationUri);
        serviceIntent.putExtra("result", requestCode);
        if (clipData != null) {
            serviceIntent.setClipData(clipData);
        } else {
            ClipData sourceClipData =
                    ClipData.newUri(getContentResolver(), "sourceUri", incomingUri);
            serviceIntent.setClipData(sourceClipData);
        }
        // The read grant lets the service open the source Uris carried in the ClipData.
        serviceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Persist the read/write permission granted for the destination Uri.
        getContentResolver().takePersistableUriPermission(
                copyDestinationUri, data.getFlags()
                        & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

        // Any other code is only logged and no copy starts, though the destination permission has
        // already been persisted and the activity still finishes.
        if (requestCode == 1 || requestCode == 2) {
            startForegroundService(serviceIntent);
        } else {
            Log.wtf(TAG, "Unexpected requestCode: " + requestCode);
        }
        finish();
    }
}
