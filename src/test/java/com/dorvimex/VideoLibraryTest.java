package com.dorvimex;

import android.app.Activity;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorvimex.adapters.VideoLibraryAdapter;
import com.dorvimex.adapters.holders.VideoLibraryViewHolder;
import com.dorvimex.model.VideoItem;
import com.dorvimex.services.ThumbnailService;
import com.dorvimex.services.library.VideoService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video library tab: its list, remove and undo, play, import and recording by phone. */
@RunWith(AppTestRunner.class)
public class VideoLibraryTest {

    /**
     * Robolectric's files folder for the app package; folder names join the e-mail and the stamp
     * with no separator between them.
     */
    private static final String FILES = "/data/data/com.dorvimex/files/";
    private static final File VIDEO = new File("src/test/resources/video.mp4");
    /**
     * Intents that the app started but that no test step has run yet; service() moves the shadow's
     * queue in here so that intents of other types wait for a later call.
     */
    private final List<Intent> services = new ArrayList<>();
    private String email;
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.stub("backend", TestSupport.BACKEND);
        TestSupport.quietFacebook();
        email = TestSupport.signIn("Lia").getEmail();
    }

    @After
    public void tearDown() {
        // Matches both e-mail+stamp folders and the Temp+e-mail+stamp folders of removed videos;
        // only files one level deep are deleted before each folder.
        for (File folder : new File(FILES).listFiles()) {
            if (folder.getName().contains(email)) {
                for (File f : folder.listFiles()) f.delete();
                folder.delete();
            }
        }
    }

    @Test
    public void listsLocalFoldersMergedWithServer() throws Exception {
        // Two local folders and two server records that share one title give 3 rows: the shared
        // one is listed once, as local.
        localVideo("20240301101500");
        localVideo("20240302111600");
        post(email + "20240301101500");
        post(email + "20240303121700");
        openLibrary(3);

        assertEquals(View.INVISIBLE, main.findViewById(R.id.noVideos).getVisibility());
        // Stamp 20240301101500 is read as year, month, day, hour, minute and second (2024, 03, 01,
        // 10, 15, 00) and shown as 01-03-2024 10:15 without the seconds; the row prefixes the
        // owner's e-mail.
        assertEquals(email + ", 01-03-2024 10:15", row(0).getVideoDate().getText().toString());
        // The adapter's private list is read by reflection to check which items are remote.
        List<VideoItem> videos = ReflectionHelpers.getField(list.getAdapter(), "videos");
        assertFalse(videos.get(0).isRemote() || videos.get(1).isRemote());
        assertTrue(videos.get(2).isRemote());
        // A remote-only item still points at a thumbnail path in a folder named after its title,
        // which this test never created.
        assertEquals(FILES + email + "20240303121700/thumbnail.jpg", videos.get(2).getVideoPath());
    }

    @Test
    public void emptyLibraryShowsPlaceholder() throws Exception {
        // A folder with a video but no thumbnail.jpg is expected to be left out of the list.
        File noThumbnail = new File(FILES + email + "20240301101500");
        noThumbnail.mkdirs();
        Files.copy(VIDEO.toPath(), new File(noThumbnail, "original.mp4").toPath());
        // A Temp folder stands for a removal that was not undone; opening the library is expected
        // to delete it.
        File removed = new File(FILES + "Temp" + email + "20240302111600");
        removed.mkdirs();
        openLibrary(0);

        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.noVideos).getVisibility());
        assertFalse("listing purges removed folders", removed.exists());
    }

    @Test
    public void removeAndUndo() throws Exception {
        final File folder = localVideo("20240301101500");
        post(email + "20240301101500");
        openLibrary(1);

        row(0).getRemoveVideo().performClick();
        // The remove click starts VideoService, which only runs when the test runs it.
        runVideoService();
        final File temp = new File(FILES + "Temp" + email + "20240301101500");
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Removal is done when the row is gone and the backend lists no active video for
                // the user.
                return list.getAdapter().getItemCount() == 0 && active().length() == 0;
            }
        }, 10000);
        // Removal moves the folder to its Temp name rather than deleting it, which is what makes
        // the undo possible.
        assertTrue(temp.isDirectory() && !folder.exists());

        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.snackbar_action) != null;
            }
        }, 5000);
        // The snackbar's undo action starts VideoService again, so it is run once more below.
        main.findViewById(R.id.snackbar_action).performClick();
        runVideoService();
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return row(0) != null && active().length() == 1;
            }
        }, 10000);
        assertTrue(new File(folder, "original.mp4").exists() && !temp.exists());
        // The backend counts both actions in the record's statistics: one remove and one undo.
        JSONObject stats = active().getJSONObject(0).getJSONObject("statistics");
        assertEquals(1, stats.getInt("remove"));
        assertEquals(1, stats.getInt("undoRemove"));
    }

    @Test
    public void thumbnailPlaysInDrawTool() throws Exception {
        File folder = localVideo("20240301101500");
        post(email + "20240301101500");
        openLibrary(1);

        row(0).getVideoThumbnail().performClick();
        Intent draw = shadowOf(main).getNextStartedActivity();
        assertEquals(DrawToolActivity.class.getName(), draw.getComponent().getClassName());
        // The draw tool gets the full path of the local original.mp4 as its "file" extra.
        assertEquals(new File(folder, "original.mp4").getPath(), draw.getStringExtra("file"));
        runVideoService();
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Playing is reported to the backend through VideoService; optInt gives 0 until
                // the play counter exists.
                return active().getJSONObject(0).getJSONObject("statistics").optInt("play") == 1;
            }
        }, 10000);
    }

    @Test
    public void importCopiesThumbnailsAndOpensDrawTool() throws Exception {
        openLibrary(0);
        main.findViewById(R.id.importVideo).performClick();
        // The import button opens a picker for a result; the test answers with a file Uri of a
        // temporary copy.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pickedCopy())));

        // The app copies the pick off the main thread, so the test waits until the draw tool has
        // been started.
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        }, 10000);
        Intent draw = shadowOf(main).getNextStartedActivity();
        assertEquals(DrawToolActivity.class.getName(), draw.getComponent().getClassName());
        assertStoredWithThumbnail(draw.getStringExtra("file"));
    }

    @Test
    public void recordByPhoneStoresTellsServerAndOpensDrawTool() throws Exception {
        openLibrary(0);
        main.findViewById(R.id.phoneRecord).performClick();
        RecordVideoActivity record = TestSupport.next(main);
        Intent capture = shadowOf(record).getNextStartedActivityForResult().intent;
        // A cancelled capture must finish the record screen and start no service.
        shadowOf(record).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertTrue(record.isFinishing());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        main.findViewById(R.id.phoneRecord).performClick();
        record = TestSupport.next(main);
        capture = shadowOf(record).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // A completed capture is stored, the draw tool opens with action "record", and
        // VideoService tells the backend about a record whose title is the new folder's name.
        shadowOf(record).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pickedCopy())));
        assertTrue(record.isFinishing());
        Intent draw = shadowOf(record).getNextStartedActivity();
        assertEquals("record", draw.getStringExtra("action"));
        final String title = new File(draw.getStringExtra("file")).getParentFile().getName();
        runVideoService();
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return active().length() == 1 && active().getJSONObject(0).getString("title").equals(title);
            }
        }, 10000);
        assertStoredWithThumbnail(draw.getStringExtra("file"));
    }

    @Test
    public void emailWithTwentyListsLocalAndServerDates() throws Exception {
        // The name Lia20 puts the digits 20, which also begin the stamp's year, into the e-mail;
        // the expected dates show the stamp is still read correctly from the folder name and from
        // the title.
        email = TestSupport.signIn("Lia20").getEmail();
        localVideo("20240301101500");
        post(email + "20240303121700");
        openLibrary(2);

        List<VideoItem> videos = ReflectionHelpers.getField(list.getAdapter(), "videos");
        // Unlike the row's text, the item's date holds only the date, without the e-mail.
        assertEquals("01-03-2024 10:15", videos.get(0).getVideoDate());
        assertEquals("03-03-2024 12:17", videos.get(1).getVideoDate());
    }

    @Test
    public void libraryKeepsItsUserWhenRecreated() throws Exception {
        // After recreate the activity must still pass the signed-in user's e-mail to the record
        // screen.
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().recreate().get();
        main.findViewById(R.id.phoneRecord).performClick();
        assertEquals(email, shadowOf(main).getNextStartedActivity().getStringExtra("email"));
    }

    @Test
    public void addedVideosAreNotifiedAtTheirRows() {
        // An adapter built directly with one item; the last two constructor arguments are null
        // because this test draws no rows.
        VideoLibraryAdapter adapter = new VideoLibraryAdapter(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Arrays.asList(new VideoItem("a", "01-03-2024 10:15", 1, email))), null, null);
        final List<Integer> inserted = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                for (int i = start; i < start + count; i++) inserted.add(i);
            }
        });
        adapter.addVideos(Arrays.asList(new VideoItem("b", "02-03-2024 11:16", 2, email), new VideoItem("c", "03-03-2024 12:17", 3, email)));
        // Two videos added after one existing row must be reported as inserted at positions 1 and
        // 2, not at 0 and 1.
        assertEquals(Arrays.asList(1, 2), inserted);
    }

    @Test
    public void importOfAPickWithoutPathClosesItsCursor() throws Exception {
        openLibrary(0);
        // The only column is _id, so the picked content Uri gives the app no file path.
        final MatrixCursor rows = new MatrixCursor(new String[]{"_id"});
        rows.addRow(new Object[]{1});
        Uri picked = Uri.parse("content://com.example.gallery/video/1");
        // The shadow content resolver answers a query for this Uri with this cursor; it passes
        // each call on to the MatrixCursor so that the test can see whether close was called.
        shadowOf(main.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return rows.moveToFirst();
            }

            @Override
            public int getColumnIndex(String column) {
                return rows.getColumnIndex(column);
            }

            @Override
            public String getString(int column) {
                return rows.getString(column);
            }

            @Override
            public void close() {
                rows.close();
            }
        });
        main.findViewById(R.id.importVideo).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // The cursor must be closed by the time the result has been handled, and the import must
        // still go on to start an activity.
        assertTrue(rows.isClosed());
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        }, 10000);
    }

    @Test
    public void thumbnailServiceTakesASecondVideoWhileRunning() throws Exception {
        final File first = new File(FILES + email + "20240301101500"), second = new File(FILES + email + "20240302111600");
        for (File folder : new File[]{first, second}) {
            folder.mkdirs();
            Files.copy(VIDEO.toPath(), new File(folder, "original.mp4").toPath());
        }
        ThumbnailService service = TestSupport.run(ThumbnailService.class, new Intent().putExtra("fileName", first + "/original.mp4"));
        // A second start command, with start id 2, arrives while the first video may still be in
        // work; both thumbnails must appear.
        service.onStartCommand(new Intent().putExtra("fileName", second + "/original.mp4"), 0, 2);
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return new File(first, "thumbnail.jpg").length() > 0 && new File(second, "thumbnail.jpg").length() > 0;
            }
        }, 10000);
    }

    private void assertStoredWithThumbnail(String path) throws Exception {
        final File stored = new File(path);
        // The stored video's folder must be named e-mail plus exactly 14 digits, for example the
        // e-mail followed by 20240301101500.
        assertTrue(stored.getParentFile().getName().matches(Pattern.quote(email) + "\\d{14}"));
        assertEquals(VIDEO.length(), stored.length());
        // Runs the ThumbnailService that the app started for the stored video, then waits for its
        // thumbnail.
        TestSupport.run(ThumbnailService.class, service(ThumbnailService.class));
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return new File(stored.getParentFile(), "thumbnail.jpg").length() > 0;
            }
        }, 10000);
    }

    private File pickedCopy() throws Exception {
        // Hands the app a temporary copy, so that whatever the app does to the picked file leaves
        // the test resource unchanged.
        File copy = File.createTempFile("picked", ".mp4");
        copy.deleteOnExit();
        Files.copy(VIDEO.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    private File localVideo(String stamp) throws Exception {
        final File folder = new File(FILES + email + stamp);
        folder.mkdirs();
        Files.copy(VIDEO.toPath(), new File(folder, "original.mp4").toPath());
        // The service writes thumbnail.jpg next to the file named in "fileName"; a folder without
        // one is not listed.
        TestSupport.run(ThumbnailService.class, new Intent().putExtra("fileName", folder + "/original.mp4"));
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return new File(folder, "thumbnail.jpg").length() > 0;
            }
        }, 10000);
        return folder;
    }

    private void openLibrary(final int rows) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        list = (RecyclerView) main.findViewById(R.id.videoListRV);
        final VideoService service = runVideoService();
        TestSupport.idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the service has stopped itself and the row count matches; a first
                // row must also be laid out, since row() gives null until then.
                return shadowOf(service).isStoppedBySelf() && list.getAdapter().getItemCount() == rows
                        && (rows == 0 || row(0) != null);
            }
        }, 10000);
    }

    private VideoLibraryViewHolder row(int position) {
        // Null while the row at that position is not laid out.
        return (VideoLibraryViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private VideoService runVideoService() {
        return TestSupport.run(VideoService.class, service(VideoService.class));
    }

    private Intent service(Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) services.add(intent);
        for (Intent i : services) {
            // Takes the oldest waiting intent of the given service type; removing it and returning
            // at once ends the loop before the list is changed again.
            if (i.getComponent().getClassName().equals(type.getName())) {
                services.remove(i);
                return i;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    private JSONArray active() throws Exception {
        // The backend's active video records of the current user, as a JSON array.
        return new JSONArray(TestSupport.backendText("GET", "/video/active/user/" + email + "/", null));
    }

    private void post(String title) throws Exception {
        // Posts a server record owned by the current user; the tests pass e-mail plus stamp as its
        // title, matching a local folder's name.
        TestSupport.backendText("POST", "/video/", new JSONObject().put("owner", email).put("title", title).toString());
    }
}
