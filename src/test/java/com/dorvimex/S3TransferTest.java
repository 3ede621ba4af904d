/*
 * Tests video upload, download and thumbnail fetching through the real AWS transfer utility
 * against a stubbed S3 and backend. Each test signs a user in and builds a video folder named from
 * the user's e-mail. It opens the Library tab and drives the row's buttons, then runs by hand the
 * services the app starts: VideoService through TestSupport.run, and TransferService intents
 * through one ServiceController that stays alive across the test. The SDK and S3Utils keep static
 * state, so resetSdk runs both before and after each test. tearDown also removes the local folder.
 */
package com.dorvimex;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType;
import com.amazonaws.services.s3.AmazonS3Client;
import com.dorvimex.adapters.holders.VideoLibraryViewHolder;
import com.dorvimex.services.library.VideoService;
import com.dorvimex.util.S3Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Upload, download and the library's remote thumbnails, through the real AWS SDK and the S3 stand-in. */
@RunWith(AppTestRunner.class)
public class S3TransferTest {

    /**
     * SDK is a package prefix used to look up the transfer utility's internal classes by name.
     */
    private static final String BUCKET = "dorvimex-mobile", SDK = "com.amazonaws.mobileconnectors.s3.transferutility.";
    private Application app;
    private String email, title;
    private File folder;
    private byte[] video, thumbnail;
    /**
     * One TransferService instance serves all transfer intents in a test; it is created lazily and
     * destroyed in tearDown.
     */
    private ServiceController<TransferService> transfers;
    /**
     * Increases by one for each intent handed to TransferService, as Android numbers successive
     * starts.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        TestSupport.stub("backend", TestSupport.BACKEND);
        TestSupport.stub("s3", TestSupport.S3);
        TestSupport.quietFacebook();
        app = RuntimeEnvironment.getApplication();
        // Runs before sign-in, so nothing the sign-in does can use the clients or transfer records
        // left by an earlier test.
        resetSdk();
        email = TestSupport.signIn("Sam").getEmail();
        title = email + "20240315101500";
        // Files written here sit in the app's files directory, where the library looks for local
        // copies of a video.
        folder = new File("/data/data/com.dorvimex/files/" + title);
        video = Files.readAllBytes(new File("src/test/resources/video.mp4").toPath());
        // Plain bytes, not an image: the tests compare only bytes, so any distinct content works.
        thumbnail = ("thumbnail of " + title).getBytes("UTF-8");
    }

    @After
    public void tearDown() throws Exception {
        if (transfers != null) transfers.destroy();
        resetSdk();
        File[] files = folder.listFiles();
        // The files must be deleted first, because File.delete does nothing to a directory that is
        // not empty; only one level is removed.
        if (files != null) for (File file : files) file.delete();
        folder.delete();
    }

    @Test
    public void uploadPutsThumbnailAndVideoAndGreysTheButton() throws Exception {
        folder.mkdirs();
        Files.write(new File(folder, "thumbnail.jpg").toPath(), thumbnail);
        Files.write(new File(folder, "original.mp4").toPath(), video);
        final VideoLibraryViewHolder row = openLibrary();

        row.getUploadVideo().performClick();
        // The progress ring shows at once on click, before any service has run.
        assertEquals(View.VISIBLE, row.getProgress().getVisibility());
        assertEquals("UPLOADING", row.getProgress().getBottomText());
        deliverStartedServices();
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits both for the row to hide its progress and for the SDK to record two
                // completed uploads, the thumbnail and the video.
                return row.getProgress().getVisibility() == View.INVISIBLE && transfers(TransferType.UPLOAD, TransferState.COMPLETED) == 2;
            }
        }, 20000);

        assertEquals(100, row.getProgress().getProgress());
        assertEquals(View.VISIBLE, row.getPlay().getVisibility());
        assertGrey(row.getUploadVideo());
        // The objects in the bucket are keyed title/original.mp4 and title/thumbnail.jpg, and
        // their bytes must match the local files.
        assertArrayEquals(video, stored(title + "/original.mp4"));
        assertArrayEquals(thumbnail, stored(title + "/thumbnail.jpg"));
        // The backend must count exactly one upload for the video.
        waitForStatistic("upload");
    }

    @Test
    public void serverOnlyVideoGetsItsThumbnailAndDownloads() throws Exception {
        // Puts the video into the bucket only; openRemoteVideo adds the thumbnail and the backend
        // record, so the row starts with no local video.
        s3().putObject(BUCKET, title + "/original.mp4", new File("src/test/resources/video.mp4"));
        final VideoLibraryViewHolder row = openRemoteVideo();

        row.getDownloadVideo().performClick();
        assertEquals("DOWNLOADING", row.getProgress().getBottomText());
        deliverStartedServices();
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row.getProgress().getVisibility() == View.INVISIBLE;
            }
        }, 20000);

        assertEquals(100, row.getProgress().getProgress());
        // The downloaded video is written into the same folder as original.mp4.
        assertArrayEquals(video, Files.readAllBytes(new File(folder, "original.mp4").toPath()));
        assertGrey(row.getDownloadVideo());
        waitForStatistic("download");
    }

    @Test
    public void failedDownloadResetsTheRowAndWritesNothing() throws Exception {
        // No video object is put into the bucket here, so the download cannot succeed.
        final VideoLibraryViewHolder row = openRemoteVideo();

        row.getDownloadVideo().performClick();
        deliverStartedServices();
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return transfers(TransferType.DOWNLOAD, TransferState.FAILED) == 1;
            }
        }, 20000);
        // The wait ends as soon as the SDK records the failure; idling the main looper once more
        // runs the UI updates the row still has queued.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.INVISIBLE, row.getProgress().getVisibility());
        assertEquals(View.VISIBLE, row.getPlay().getVisibility());
        // The download button must not show the grey cloud used after a successful transfer.
        assertNotSame(app.getResources().getDrawable(R.drawable.cloud_grey).getConstantState(),
                row.getDownloadVideo().getDrawable().getConstantState());
        assertFalse(new File(folder, "original.mp4").exists());
    }

    /** Puts a thumbnail into S3 and the video on the server only, opens the library and waits for the thumbnail. */
    private VideoLibraryViewHolder openRemoteVideo() throws Exception {
        // putObject is given a File here, so the thumbnail bytes go through a temporary file that
        // is deleted once uploaded.
        File source = File.createTempFile("thumbnail", ".jpg");
        Files.write(source.toPath(), thumbnail);
        s3().putObject(BUCKET, title + "/thumbnail.jpg", source);
        source.delete();
        // Registers the video on the backend for this owner and title, so the library listing
        // returns it even though no local copy exists.
        TestSupport.backendText("POST", "/video/", new JSONObject().put("owner", email).put("title", title).toString());

        VideoLibraryViewHolder row = openLibrary();
        deliverStartedServices();
        final File thumbnailFile = new File(folder, "thumbnail.jpg");
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares only the length; the byte check after the wait confirms the content.
                return thumbnailFile.length() == thumbnail.length;
            }
        }, 20000);
        assertArrayEquals(thumbnail, Files.readAllBytes(thumbnailFile.toPath()));
        return row;
    }

    /** The SDK's transfer database and listeners and S3Utils' clients are static: each test starts afresh. */
    private static void resetSdk() throws Exception {
        // TransferDBUtil.transferDBBase and TransferStatusUpdater.listeners are reached by name
        // through ReflectionHelpers; if either field is missing, the reflection call fails.
        ReflectionHelpers.setStaticField(Class.forName(SDK + "TransferDBUtil"), "transferDBBase", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(Class.forName(SDK + "TransferStatusUpdater"), "listeners")).clear();
        for (String field : new String[]{"credentialsProvider", "transferUtility", "s3Client"}) {
            // Clears the three static S3Utils fields, so the next getS3Client or
            // getTransferUtility call does not reuse a client from an earlier test.
            ReflectionHelpers.setStaticField(S3Utils.class, field, null);
        }
    }

    /** Signs in the user, opens the Library tab, runs the listing and returns the first row. */
    private VideoLibraryViewHolder openLibrary() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        // Runs the VideoService start that the listing needs; without this step the adapter never
        // fills.
        deliverStartedServices();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.videoListRV);
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() > 0;
            }
        }, 20000);
        // This activity is not made visible, so the RecyclerView has no layout of its own.
        // Measuring and laying it out at 480 by 800 creates the row views, and
        // findViewHolderForAdapterPosition returns null for a position that has no laid-out row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return (VideoLibraryViewHolder) list.findViewHolderForAdapterPosition(0);
    }

    /** Runs the started services as Android does: the library's, and every intent to one TransferService. */
    private void deliverStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String type = intent.getComponent().getClassName();
            if (type.equals(TransferService.class.getName())) {
                // The controller is built from the first TransferService intent only; later
                // intents go to the same instance, so the SDK keeps its state between starts.
                if (transfers == null) transfers = Robolectric.buildService(TransferService.class, intent).create();
                // onStartCommand is called directly with flags 0 and startIds 1, 2, 3 and so on;
                // other service types in the queue, such as the Home tab's, are dropped.
                transfers.get().onStartCommand(intent, 0, ++startId);
            } else if (type.equals(VideoService.class.getName())) {
                TestSupport.run(VideoService.class, intent);
            }
        }
    }

    private int transfers(TransferType type, TransferState state) {
        // Counts the records the transfer utility holds for one type and state.
        return S3Utils.getTransferUtility(app).getTransfersWithTypeAndState(type, state).size();
    }

    private AmazonS3Client s3() {
        return S3Utils.getS3Client(app);
    }

    private byte[] stored(String key) throws Exception {
        // try-with-resources closes the object stream even if reading fails.
        try (InputStream in = s3().getObject(BUCKET, key).getObjectContent()) {
            return in.readAllBytes();
        }
    }

    private void assertGrey(ImageButton button) {
        // Drawables inflated from the same resource share one ConstantState, so sameness shows
        // that the button uses the grey circle background and the grey cloud icon.
        assertSame(app.getResources().getDrawable(R.drawable.button_circle_grey).getConstantState(),
                button.getBackground().getConstantState());
        assertSame(app.getResources().getDrawable(R.drawable.cloud_grey).getConstantState(),
                button.getDrawable().getConstantState());
    }

    /** Waits until the backend counts one such action on the video. */
    private void waitForStatistic(final String action) throws Exception {
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONArray videos = new JSONArray(TestSupport.backendText("GET", "/video/active/user/" + email + "/", null));
                // Needs exactly one video for the user, and that action's count at exactly 1;
                // optInt returns 0 while the statistic is still missing.
                return videos.length() == 1 && videos.getJSONObject(0).getJSONObject("statistics").optInt(action) == 1;
            }
        }, 10000);
    }

}
