/*
 * Runs UploadWorker through a real WorkManager against a local blob storage emulator and checks
 * the stored blob, the temp file and the notifications it posts. setUp stores a single club whose
 * video recorder settings point at the emulator and installs a WorkManager; runUploadWorker
 * enqueues one request for a content URI and polls until it finishes. Notifications are caught by
 * the RecordingNotificationManager shadow, and blobStatus reads the blob back over HTTP with the
 * same access token.
 */
package dk.oblarel.venue.handlers.azurestorage.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

import dk.oblarel.venue.R;
import dk.oblarel.venue.handlers.azurestorage.AzureStorageHelper;
import dk.oblarel.venue.handlers.azurestorage.AzureStorageRestHandler;
import dk.oblarel.venue.models.venueapi.config.ClubConfiguration;
import dk.oblarel.venue.services.configuration.ClubConfigurationService;
import dk.oblarel.venue.widget.webview.VenueWebViewHelper;
import dk.oblarel.venue.widget.webview.VenueWebViewHelperTest;

/** Needs Azurite on 127.0.0.1:10000 with the container "videos" (stubs/run.sh). */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = UploadWorkerTest.RecordingNotificationManager.class)
public class UploadWorkerTest {
    // Azurite's development account; the token is signed with its published development key.
    private static final String CONTAINER = "http://127.0.0.1:10000/devstoreaccount1/videos/";
    /**
     * Access token appended to every blob request in blobStatus and given to the worker through
     * the club's sasToken setting.
     */
    private static final String SAS = "sv=2020-12-06&ss=b&srt=sco&sp=rwdlac&se=2099-12-31T00%3A00%3A00Z"
            + "&spr=http%2Chttps&sig=rnlsd2GFSW8jeh9F1%2BlI%2FtFoRKSfHJUFMgG0I3mQLhk%3D";

    /** Keeps every notification posted, also those replaced or cancelled later. */
    @Implements(NotificationManager.class)
    public static class RecordingNotificationManager extends ShadowNotificationManager {
        /**
         * Static so the list outlives shadow instances and the test can read it; copy-on-write
         * because workers may post from their own thread while the test iterates. Cleared in
         * setUp.
         */
        static final List<Notification> posted = new CopyOnWriteArrayList<>();

        @Implementation
        protected void notify(String tag, int id, Notification notification) {
            posted.add(notification);
            super.notify(tag, id, notification);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private WorkManager workManager;

    @Before
    public void setUp() throws Exception {
        VenueWebViewHelperTest.forgetFileProviderRoots();
        RecordingNotificationManager.posted.clear();
        // The only stored configuration: venue 7 with a videoRecorder section giving the storage
        // URL, container and token the worker uploads with.
        ClubConfiguration club = new Gson().fromJson("{\"venueId\":\"7\",\"videoRecorder\":{"
                + "\"storageUrl\":\"http://127.0.0.1:10000/devstoreaccount1\",\"containerName\":\"videos\","
                + "\"sasToken\":\"" + SAS + "\"}}", ClubConfiguration.class);
        ClubConfigurationService.Companion.setConfigurations(context, Collections.singletonList(club));
        // After a test on another Application class, Robolectric leaves the process name unset.
        Configuration configuration = new Configuration.Builder().setExecutor(Runnable::run)
                .setDefaultProcessName(context.getPackageName()).build();
        // Runnable::run makes each worker run directly on the thread that starts it, and
        // setDelegate makes WorkManager.getInstance return this instance.
        workManager = new WorkManagerImpl(context, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()));
        WorkManagerImpl.setDelegate((WorkManagerImpl) workManager);
    }

    @After
    public void tearDown() {
        // Removes the delegate so a later test does not get a manager bound to this test's
        // application.
        WorkManagerImpl.setDelegate(null);
    }

    private void runUploadWorker(Uri uri) throws Exception {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadWorker.class)
                .setInputData(new Data.Builder().putString(UploadWorker.EXTRAS_URI, uri.toString()).build())
                .build();
        workManager.enqueue(request);
        WorkInfo.State state = null;
        // Polls up to 1200 times 50 ms, one minute; the main looper is drained each time so work
        // the worker posts to it runs.
        for (int i = 0; i < 1200 && (state == null || !state.isFinished()); i++) {
            Thread.sleep(50);
            state = workManager.getWorkInfoById(request.getId()).get().getState();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Both worker tests expect SUCCEEDED, including the one whose upload fails.
        assertEquals(WorkInfo.State.SUCCEEDED, state);
    }

    private static int blobStatus(String blob, ByteArrayOutputStream body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(CONTAINER + blob + "?" + SAS).openConnection();
        int code = connection.getResponseCode();
        // getResponseCode does not throw on 404, so the body is read only on 200 and the code
        // alone reports a missing blob.
        if (code == 200) {
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(body);
            }
        }
        connection.disconnect();
        return code;
    }

    private List<String> postedTexts() {
        List<String> texts = new ArrayList<>();
        for (Notification notification : RecordingNotificationManager.posted) {
            // String.valueOf turns a notification without text into the word null instead of
            // failing.
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    @Test
    public void uploadsTheFileInChunksWithProgressThenDeletesIt() throws Exception {
        // Seeded random data, so any wrong or missing byte in the blob shows up in the array
        // comparison.
        byte[] video = new byte[9_000_000];
        new Random(1).nextBytes(video);
        Uri uri = VenueWebViewHelper.createTempWebviewFile(context);
        try (OutputStream out = context.getContentResolver().openOutputStream(uri)) {
            out.write(video);
        }
        String blob = AzureStorageHelper.INSTANCE.filenameFactory(context, uri);

        runUploadWorker(uri);

        ByteArrayOutputStream uploaded = new ByteArrayOutputStream();
        assertEquals(200, blobStatus(blob, uploaded));
        assertArrayEquals(video, uploaded.toByteArray());
        List<Integer> progress = new ArrayList<>();
        for (Notification notification : RecordingNotificationManager.posted) {
            // Only notifications with a progress maximum of 100 count; three steps are expected,
            // the last at 100.
            if (notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 100) {
                progress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }
        assertEquals(List.of(44, 89, 100), progress);
        List<String> texts = postedTexts();
        assertEquals(context.getString(R.string.notification_video_upload_finished), texts.get(texts.size() - 1));
        // The worker deletes its temp file under webviewfiles once the upload is done.
        assertFalse(new File(new File(context.getFilesDir(), "webviewfiles"), uri.getLastPathSegment()).exists());
    }

    @Test
    public void chunksAreReadWholeFromAStreamGivingFewerBytesPerRead() throws Exception {
        byte[] data = new byte[10];
        new Random(2).nextBytes(data);
        // Returns at most three bytes per read, so a longer chunk takes several reads; the joined
        // chunks equal data only if readChunk keeps reading until each chunk is full.
        InputStream trickle = new java.io.FilterInputStream(new java.io.ByteArrayInputStream(data)) {
            @Override
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                return super.read(b, off, Math.min(len, 3));
            }
        };
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        for (AzureStorageUploadHelperChunk chunk : AzureStorageUploadHelper.Companion.chunkFactory(10, 4)) {
            read.write(AzureStorageUploadHelper.Companion.readChunk(trickle, chunk));
        }
        assertArrayEquals(data, read.toByteArray());
    }

    @Test
    public void failedUploadDeletesTheBlobAndSaysSo() throws Exception {
        // A blob of this name is there from an earlier upload, and the local file is gone.
        Uri uri = VenueWebViewHelper.createTempWebviewFile(context);
        String blob = AzureStorageHelper.INSTANCE.filenameFactory(context, uri);
        // The blob name comes from the same URI the worker gets, so the worker meets this blob
        // and, with the local file removed below, cannot read its input.
        assertTrue(AzureStorageRestHandler.INSTANCE.uploadFile(blob,
                context.getContentResolver().openInputStream(uri), progress -> kotlin.Unit.INSTANCE));
        VenueWebViewHelper.cleanWebviewFilesDir(context);

        runUploadWorker(uri);

        // After the failure the blob is gone, and the last notification says the upload failed.
        assertEquals(404, blobStatus(blob, new ByteArrayOutputStream()));
        List<String> texts = postedTexts();
        assertEquals(context.getString(R.string.notification_video_upload_failed), texts.get(texts.size() - 1));
    }
}
