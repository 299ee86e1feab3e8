/*
 * Drives a share end to end under Robolectric: a share intent is resolved to
 * ShareFilesToChromeActivity, the picker request it starts is answered, and the
 * ShareFilesToChromeService it then starts runs until it stops itself. setUp builds two providers
 * for each test: FolderSourceProvider serves the shared files, and FolderDocumentsProvider is the
 * destination whose root folder mRoot is checked afterwards. The source helpers build content Uris
 * and write their content, clip packs them into ClipData, share starts the activity and pick
 * finishes the flow, so each test calls share, then reads the picker request, then calls pick. The
 * tests cover one file, several files, rollback after a failed read, an empty or cancelled share,
 * and a service started without Uris.
 */
package org.chromium.arc.share_files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import org.chromium.arc.share_files.stubs.FolderDocumentsProvider;
import org.chromium.arc.share_files.stubs.FolderSourceProvider;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

/**
 * Runs the app's share jobs as Android joins them: a share intent starts the activity, the
 * picker answers, and the service that the activity starts copies into the documents provider.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareFilesToChromeTest {
    /**
     * Authority of the source provider; source Uris are built with it, and the provider maps their
     * last path segment to a file.
     */
    private static final String SOURCES = "org.example.sharing";
    /**
     * Authority of the documents provider; the document and tree Uris handed back as the picker's
     * answer are built with it.
     */
    private static final String DOCUMENTS = "org.example.documents";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private FolderDocumentsProvider mDocuments;
    private FolderSourceProvider mSources;
    private File mRoot;

    @Before
    public void setUp() {
        // The documents provider gets a full ProviderInfo, exported, granting Uri permissions and
        // guarded by MANAGE_DOCUMENTS for reads and writes, because DocumentsProvider refuses to
        // attach without these; the source provider needs only its authority.
        ProviderInfo documentsInfo = new ProviderInfo();
        documentsInfo.authority = DOCUMENTS;
        documentsInfo.exported = true;
        documentsInfo.grantUriPermissions = true;
        documentsInfo.readPermission = "android.permission.MANAGE_DOCUMENTS";
        documentsInfo.writePermission = "android.permission.MANAGE_DOCUMENTS";
        mDocuments = Robolectric.buildContentProvider(FolderDocumentsProvider.class)
                .create(documentsInfo).get();
        mSources = Robolectric.buildContentProvider(FolderSourceProvider.class)
                .create(SOURCES).get();
        // Root folder of the documents provider; tests check that copies land here, or that
        // nothing is left after a rollback.
        mRoot = mDocuments.getFile(FolderDocumentsProvider.ROOT_ID);
    }

    /**
     * Creates no file, so a Uri made only with this names a missing source, as gone.txt and gone
     * do below.
     */
    private static Uri source(String name) {
        return new Uri.Builder().scheme("content").authority(SOURCES).appendPath(name).build();
    }

    /**
     * Writes the content as UTF-8 to the file that the source provider maps the Uri to, replacing
     * any earlier content, then returns the Uri.
     */
    private Uri source(String name, String content) throws Exception {
        Uri uri = source(name);
        Files.write(mSources.getFile(uri).toPath(), content.getBytes(StandardCharsets.UTF_8));
        return uri;
    }

    private static ClipData clip(Uri... uris) {
        // The first Uri becomes the first item, with an empty label, and each later Uri is
        // appended, so clip(a, b) holds two items in that order; at least one Uri is needed, or
        // uris[0] throws.
        ClipData clipData = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) clipData.addItem(new ClipData.Item(uris[i]));
        return clipData;
    }

    /** Starts the activity that the package manager picks for the share intent. */
    private ShareFilesToChromeActivity share(Intent intent) {
        // Resolving through the package manager checks that the manifest routes this action and
        // type to the activity, not just that the class can be built.
        ResolveInfo info = mContext.getPackageManager().resolveActivity(intent, 0);
        assertEquals(ShareFilesToChromeActivity.class.getName(), info.activityInfo.name);
        return Robolectric.buildActivity(ShareFilesToChromeActivity.class, intent).create().get();
    }

    /** Answers the picker with the Uri and runs the service it starts until it stops itself. */
    private void pick(ShareFilesToChromeActivity activity,
            ShadowActivity.IntentForResult picker, Uri picked) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // The reply carries the picked document as data with read, write and persistable grants;
        // right after it, the activity must already be finishing.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        assertTrue(activity.isFinishing());
        // Threads alive before the service starts are recorded, so that only threads started by
        // the copy are checked afterwards.
        Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
        // The service is built from the exact intent the activity started, then started with flags
        // 0 and start id 1.
        ServiceController<ShareFilesToChromeService> service = Robolectric
                .buildService(ShareFilesToChromeService.class, shadow.getNextStartedService())
                .create().startCommand(0, 1);
        // The copy runs on the service's own thread, which posts the toast and stopSelf back.
        for (int i = 0; i < 500 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            // Polls at most 500 times at 10 ms, about five seconds, idling the main looper on each
            // pass so that the toast and stopSelf posted by the copy thread actually run.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The copy thread ends with its job and is not left idle.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (threadsBefore.contains(thread)) continue;
            // Each new thread gets five seconds to end; a thread still alive fails the test with
            // its name as the message.
            thread.join(5000);
            assertFalse(thread.getName(), thread.isAlive());
        }
    }

    private String read(File file) throws Exception {
        // Reads the whole file back as UTF-8, matching how source wrote it.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void sharesOneFile() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
        intent.setClipData(clip(source("notes.txt", "hello")));
        ShareFilesToChromeActivity activity = share(intent);

        ShadowActivity.IntentForResult picker =
                shadowOf(activity).getNextStartedActivityForResult();
        // One file asks the picker to create a document titled with the source's display name,
        // which comes from the source provider's query.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals("notes.txt", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        // The activity's result is already RESULT_OK before the picker answers.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Creates the document the picker would have made; its name differs from the title, and
        // the copy still goes into saved.
        String saved = mDocuments.createDocument(
                FolderDocumentsProvider.ROOT_ID, "text/plain", "saved.txt");
        pick(activity, picker, DocumentsContract.buildDocumentUri(DOCUMENTS, saved));

        assertEquals("hello", read(mDocuments.getFile(saved)));
        // Success is reported by a toast whose text is the files_app string.
        assertEquals(mContext.getString(R.string.files_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesSeveralFiles() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain");
        intent.setClipData(clip(source("a.txt", "first"), source("b.txt", "second")));
        ShareFilesToChromeActivity activity = share(intent);

        ShadowActivity.IntentForResult picker =
                shadowOf(activity).getNextStartedActivityForResult();
        // Several files ask the picker for a folder instead; picking the root tree makes each copy
        // keep its source name under mRoot.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        pick(activity, picker,
                DocumentsContract.buildTreeDocumentUri(DOCUMENTS, FolderDocumentsProvider.ROOT_ID));

        assertEquals("first", read(new File(mRoot, "a.txt")));
        assertEquals("second", read(new File(mRoot, "b.txt")));
        assertEquals(mContext.getString(R.string.files_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedCopyDeletesTheDocumentsItCreated() throws Exception {
        Intent several = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain");
        // gone.txt is never written, so reading the second source fails after a.txt may already
        // have been copied, and the whole job must then be undone.
        several.setClipData(clip(source("a.txt", "first"), source("gone.txt")));
        ShareFilesToChromeActivity activity = share(several);
        pick(activity, shadowOf(activity).getNextStartedActivityForResult(),
                DocumentsContract.buildTreeDocumentUri(DOCUMENTS, FolderDocumentsProvider.ROOT_ID));
        // An empty root shows that a.txt, created before the failure, was deleted; rollback_toast
        // reports this.
        assertArrayEquals(new String[0], mRoot.list());
        assertEquals(mContext.getString(R.string.rollback_toast),
                ShadowToast.getTextOfLatestToast());

        // One source, given as the intent's data alone, that cannot be read: its title falls back
        // to "0" and the document that the picker created is deleted.
        activity = share(
                new Intent(Intent.ACTION_SEND).setDataAndType(source("gone"), "text/plain"));
        ShadowActivity.IntentForResult picker =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("0", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        // Creates the document under the title shown in the picker request, as the picker would.
        String saved =
                mDocuments.createDocument(FolderDocumentsProvider.ROOT_ID, "text/plain", "0");
        // Clears the toast left by the first job, so the check below sees only this job's toast.
        ShadowToast.reset();
        pick(activity, picker, DocumentsContract.buildDocumentUri(DOCUMENTS, saved));
        assertArrayEquals(new String[0], mRoot.list());
        assertEquals(mContext.getString(R.string.rollback_toast),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareWithNothingAttachedOrCancelledPickerStartsNoCopy() throws Exception {
        // A share with neither clip data nor data finishes at once, without starting a picker.
        ShareFilesToChromeActivity empty =
                share(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        assertTrue(empty.isFinishing());
        assertNull(shadowOf(empty).getNextStartedActivityForResult());

        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
        intent.setClipData(clip(source("notes.txt", "hello")));
        ShareFilesToChromeActivity cancelled = share(intent);
        ShadowActivity.IntentForResult picker =
                shadowOf(cancelled).getNextStartedActivityForResult();
        // A cancelled picker replies with no intent at all; the activity must finish and start no
        // service, so no copy runs.
        shadowOf(cancelled).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        assertNull(shadowOf(cancelled).getNextStartedService());
    }

    @Test
    public void serviceWithoutUrisStopsWithoutCopying() {
        // Started directly with a result extra and a tree destination but no Uris, the service has
        // nothing to copy.
        Intent intent = new Intent(mContext, ShareFilesToChromeService.class).putExtra("result", 2)
                .putExtra("destination", DocumentsContract.buildTreeDocumentUri(
                        DOCUMENTS, FolderDocumentsProvider.ROOT_ID));
        ShareFilesToChromeService service = Robolectric
                .buildService(ShareFilesToChromeService.class, intent).create().startCommand(0, 1)
                .get();
        // One idle runs whatever the service posted to the main looper before its stop is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(service).isStoppedBySelf());
        // No toast and an empty root show that nothing was written and neither success nor
        // rollback was reported.
        assertNull(ShadowToast.getLatestToast());
        assertArrayEquals(new String[0], mRoot.list());
    }
}
