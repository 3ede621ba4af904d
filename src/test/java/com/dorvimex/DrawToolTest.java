/*
 * Exercises DrawToolActivity and CanvasView on an MP4 taken from the test resources. setUp signs a
 * user in and makes a folder under the app's files path named by their e-mail plus a timestamp. It
 * copies the video there as original.mp4 and registers 2000 ms media info for three paths: the
 * original, the transcode copy expected in public Downloads, and clip.mov. A create listener keeps
 * the most recent MediaPlayer in player. start opens the activity and hands its TextureView a
 * surface, and open also waits until the seek bar's max equals the 2000 ms duration. Tests read
 * drawing.xml from the folder after the controller destroys the screen, and tearDown removes the
 * folder and the copy.
 */
package com.dorvimex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.dorvimex.model.VideoToolStatus;
import com.dorvimex.views.CanvasView;
import com.dorvimex.views.PostCommentDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The draw tool over a video of the library. */
@RunWith(AppTestRunner.class)
public class DrawToolTest {

    /**
     * The copy is where the app is expected to put its transcoded file:
     * Downloads/transcode_dorvimex_<folder name>.mp4.
     */
    private File folder, original, copy;
    /**
     * Replaced by each new MediaPlayer, so after a screen is reopened it refers to that screen's
     * player.
     */
    private MediaPlayer player;
    /**
     * Holds the latest screen so tests can pause, stop and destroy it, which is when the drawing
     * is read back.
     */
    private ActivityController<DrawToolActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.quietFacebook();
        String email = TestSupport.signIn("Dan").getEmail();
        // The folder name is the e-mail followed directly by a 14-digit yyyyMMddHHmmss timestamp.
        folder = new File("/data/data/com.dorvimex/files/" + email + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        folder.mkdirs();
        original = new File(folder, "original.mp4");
        Files.copy(getClass().getResourceAsStream("/video.mp4"), original.toPath());
        copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "transcode_dorvimex_" + folder.getName() + ".mp4");
        // ShadowMediaPlayer refuses a data source that has neither media info nor an exception
        // registered. Each path the app may play therefore gets a 2000 ms duration and no
        // preparation delay.
        for (File file : new File[] {original, copy, new File(folder, "clip.mov")}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                player = mediaPlayer;
            }
        });
    }

    @After
    public void tearDown() {
        // File.delete removes only empty directories, so the folder's files go first.
        for (File file : folder.listFiles()) file.delete();
        folder.delete();
        // The copy lives in Downloads, outside the folder, so it is deleted separately.
        copy.delete();
    }

    @Test
    public void drawsFiguresKeepsThemAndPlaysAtSpeed() throws Exception {
        // Opening the original should make the app play from the copy, which must end up byte for
        // byte equal to the original.
        final DrawToolActivity activity = open(original);
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(player).getDataSource().equals(DataSource.toDataSource(copy.getPath()));
            }
        }, 5000);
        assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(copy.toPath()));

        View canvas = activity.findViewById(R.id.canvas);
        tool(activity, R.id.circle);
        // A circle centred at 60,60 and dragged to 60,90 gets radius 30, which the saved XML
        // checks.
        drag(canvas, 60, 60, 60, 90);
        // Blue applies to the next figure. Its saved colour -16776961 is the ARGB int 0xFF0000FF.
        tool(activity, R.id.colorBlue);
        tool(activity, R.id.line);
        drag(canvas, 150, 50, 250, 150);
        activity.findViewById(R.id.selectorButton).performClick();
        ((ViewGroup) activity.findViewById(R.id.toolDrawer)).getChildAt(3).performClick();
        drag(canvas, 60, 400, 60, 400);
        PostCommentDialog dialog = (PostCommentDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_comment)).setText("Bend the knees");
        dialog.findViewById(R.id.post_comment).performClick();
        // The square is drawn, then cleared, then two undos and one redo follow. The saved XML has
        // no CUBE, so the square must not survive these steps while the earlier figures do.
        tool(activity, R.id.square);
        drag(canvas, 150, 200, 250, 300);
        activity.findViewById(R.id.selectorClearButton).performClick();
        activity.findViewById(R.id.undo).performClick();
        activity.findViewById(R.id.undo).performClick();
        activity.findViewById(R.id.redo).performClick();

        final SeekBar seek = (SeekBar) activity.findViewById(R.id.seek);
        // Playing at speed 2 must move the seek bar to 60 or more within the wait.
        activity.findViewById(R.id.play_speed_2).performClick();
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return seek.getProgress() >= 60;
            }
        }, 5000);
        View track = activity.findViewById(R.id.track_bar);
        // Seeking on the track bar is measured from where the finger went down. A move of half the
        // track's width adds 200 ms to the position.
        track.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 5, 0));
        int from = player.getCurrentPosition();
        track.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10 + track.getWidth() / 2, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(from + 200, player.getCurrentPosition());
        // A move five widths to the left is clamped to position 0 rather than going negative.
        track.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 10 - 5 * track.getWidth(), 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, player.getCurrentPosition());
        controller.pause().stop().destroy();

        String saved = drawing();
        assertTrue(saved, saved.contains("<CIRCLE><posX>60.0</posX><posY>60.0</posY>") && saved.contains("<radius>30.0</radius>"));
        assertTrue(saved, saved.contains("<STROKE>") && saved.contains("<posX2>250.0</posX2>") && saved.contains("<color>-16776961</color>"));
        assertTrue(saved, saved.contains("<comment>Bend the knees</comment>"));
        assertFalse(saved, saved.contains("CUBE"));

        // Reopening the original goes straight to the existing copy, and a second destroy writes
        // back the same drawing.
        open(original);
        assertEquals(DataSource.toDataSource(copy.getPath()), shadowOf(player).getDataSource());
        controller.pause().stop().destroy();
        assertEquals(saved, drawing());

        // Clearing and then deleting removes the figures, so the circle is gone from the saved
        // drawing.
        open(original).findViewById(R.id.selectorClearButton).performClick();
        controller.get().findViewById(R.id.delete).performClick();
        controller.pause().stop().destroy();
        assertFalse(drawing().contains("CIRCLE"));
    }

    @Test
    public void fileThatIsNotMp4ShowsToast() throws Exception {
        // A .mov file gets the unsupported-file toast. It is played directly and no copy is made
        // in Downloads.
        File clip = new File(folder, "clip.mov");
        Files.copy(original.toPath(), clip.toPath());
        open(clip);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_unsupported_file), ShadowToast.getTextOfLatestToast());
        assertEquals(DataSource.toDataSource(clip.getPath()), shadowOf(player).getDataSource());
        assertFalse(copy.exists());
    }

    @Test
    public void leavingWhileCopyingEndsTheSeekThreadAndKeepsTheCopy() throws Exception {
        DrawToolActivity activity = start(original);
        // The screen is destroyed while the copy may still be in progress. The test waits until
        // the copy reaches the original's length.
        controller.pause().stop().destroy();
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return copy.length() == original.length();
            }
        }, 5000);
        // The sleep gives the copying thread time to post its completion to the main looper before
        // the looper is idled.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle(); // the copy's completion, after the screen is gone
        assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(copy.toPath()));
        // The seek thread must have ended within 2000 ms of the screen going away.
        activity.mthSeek.join(2000);
        assertFalse(activity.mthSeek.isAlive());
    }

    @Test
    public void videoThatCannotBeOpenedClosesTheScreenAndKeepsTheDrawing() throws Exception {
        // The copy already exists and is registered to fail with IOException, so opening it fails.
        // A saved drawing with one red circle exists before the screen opens.
        Files.copy(original.toPath(), copy.toPath());
        ShadowMediaPlayer.addException(DataSource.toDataSource(copy.getPath()), new IOException("unreadable"));
        Files.write(new File(folder, "drawing.xml").toPath(), ("<drawings><CIRCLE><posX>60.0</posX><posY>60.0</posY><posX2>0.0</posX2>"
                + "<posY2>0.0</posY2><radius>30.0</radius><color>-65536</color><videoPos>0</videoPos><comment></comment>"
                + "<show_comment>0</show_comment></CIRCLE></drawings>").getBytes("UTF-8"));
        DrawToolActivity activity = start(original);
        // A failed open finishes the screen with the open-error toast. Its drawing.xml must still
        // hold the earlier circle, which shows the failure did not overwrite it.
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.video_open_error), ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        assertTrue(drawing(), drawing().contains("<CIRCLE><posX>60.0</posX><posY>60.0</posY>"));
    }

    /** A drawing cut short ends the reading; a rectangle drawn from its far corner follows the finger; a late figure's ball sits on the track. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void canvasReadsACutDrawingMovesRectanglesAndPlacesLateBalls() throws Exception {
        // CanvasView reads the shared VideoToolStatus singleton. A paused video of 3600000 ms at
        // position 2400000 sits two thirds of the way through.
        VideoToolStatus status = VideoToolStatus.getInstance();
        status.setVideoPath(original.getPath());
        status.setIsVideoPlaying(false);
        status.setVideoLength(3600000);
        status.setVideoPosition(2400000);
        // The drawing is cut off mid-tag. The read runs on a daemon thread that must finish within
        // 5000 ms, so a reader stuck on the cut file fails the test without keeping the JVM alive.
        Files.write(new File(folder, "drawing.xml").toPath(), "<drawings><CUBE><posX>60.0</posX><po".getBytes("UTF-8"));
        final CanvasView canvas = new CanvasView(RuntimeEnvironment.getApplication(), null);
        try {
            Thread read = new Thread() {
                @Override
                public void run() {
                    canvas.readDrawingXML();
                }
            };
            read.setDaemon(true);
            read.start();
            read.join(5000);
            assertFalse(read.isAlive());

            canvas.setShape("Cube");
            // The rectangle is drawn from its far corner, 250,300, to 150,200, giving 150,200 to
            // 250,300. The second drag starts inside it and moves 10 to the right, so the saved
            // corners become 160,200 and 260,300.
            drag(canvas, 250, 300, 150, 200);
            drag(canvas, 170, 220, 180, 220);
            canvas.writeDrawingXML();
            assertTrue(drawing(), drawing().contains("<CUBE><posX>160.0</posX><posY>200.0</posY><posX2>260.0</posX2><posY2>300.0</posY2>"));

            canvas.onDraw(new Canvas(Bitmap.createBitmap(1080, 100, Bitmap.Config.ARGB_8888)));
            // mDrawBall is private, so it is read by reflection after onDraw has positioned it on
            // a 1080-pixel-wide bitmap.
            Field ball = CanvasView.class.getDeclaredField("mDrawBall");
            ball.setAccessible(true);
            // In int arithmetic 1010 * 2 / 3 is 673, so the expected centre is x 708. The 2/3 is
            // the position's share of the length.
            assertEquals(1010 * 2 / 3 + 35, ((Drawable) ball.get(canvas)).getBounds().centerX());
        } finally {
            // The singleton outlives the test, so its length and position are reset even when an
            // assertion fails.
            status.setVideoLength(0);
            status.setVideoPosition(0);
        }
    }

    private DrawToolActivity open(File file) throws Exception {
        final DrawToolActivity activity = start(file);
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A max of 2000 shows the player was prepared with the registered duration and
                // passed it to the seek bar.
                return ((SeekBar) activity.findViewById(R.id.seek)).getMax() == 2000;
            }
        }, 5000);
        return activity;
    }

    /** Opens the draw tool on the file and gives it its surface. */
    private DrawToolActivity start(File file) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrawToolActivity.class)
                .putExtra("file", file.getPath()).putExtra("action", "library");
        // The "file" and "action" extras tell the screen which video to open and that it came from
        // the library.
        controller = Robolectric.buildActivity(DrawToolActivity.class, intent).setup();
        // Robolectric never makes a TextureView's surface available on its own, so the next
        // statement calls the listener directly with a 96x64 SurfaceTexture.
        DrawToolActivity activity = controller.get();
        ((TextureView) activity.findViewById(R.id.player)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 96, 64);
        return activity;
    }

    private static void tool(DrawToolActivity activity, int id) {
        // Tools sit behind the selector button, so it is opened before each tool click.
        activity.findViewById(R.id.selectorButton).performClick();
        activity.findViewById(id).performClick();
    }

    private static void drag(View view, float x1, float y1, float x2, float y2) {
        // Down, move and up at times 0, 10 and 20 form one stroke. The up event repeats the move's
        // end point.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private String drawing() throws Exception {
        // Reads the drawing.xml that the screen saves in the test's folder and decodes it as
        // UTF-8.
        return new String(Files.readAllBytes(new File(folder, "drawing.xml").toPath()), "UTF-8");
    }
}
