package com.dorvimex;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;

import com.dorvimex.views.PostCommentDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J16: the draw tool over a video of the library. */
@RunWith(AppTestRunner.class)
public class DrawToolTest {

    private File folder, original, copy;
    private MediaPlayer player;
    private ActivityController<DrawToolActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.quietFacebook();
        String email = TestSupport.signIn("Dan").getEmail();
        folder = new File("/data/data/com.dorvimex/files/" + email + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        folder.mkdirs();
        original = new File(folder, "original.mp4");
        Files.copy(getClass().getResourceAsStream("/video.mp4"), original.toPath());
        copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "transcode_dorvimex_" + folder.getName() + ".mp4");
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
        for (File file : folder.listFiles()) file.delete();
        folder.delete();
        copy.delete();
    }

    @Test
    public void drawsFiguresKeepsThemAndPlaysAtSpeed() throws Exception {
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
        drag(canvas, 60, 60, 60, 90);
        tool(activity, R.id.colorBlue);
        tool(activity, R.id.line);
        drag(canvas, 150, 50, 250, 150);
        activity.findViewById(R.id.selectorButton).performClick();
        ((ViewGroup) activity.findViewById(R.id.toolDrawer)).getChildAt(3).performClick();
        drag(canvas, 60, 400, 60, 400);
        PostCommentDialog dialog = (PostCommentDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_comment)).setText("Bend the knees");
        dialog.findViewById(R.id.post_comment).performClick();
        tool(activity, R.id.square);
        drag(canvas, 150, 200, 250, 300);
        activity.findViewById(R.id.selectorClearButton).performClick();
        activity.findViewById(R.id.undo).performClick();
        activity.findViewById(R.id.undo).performClick();
        activity.findViewById(R.id.redo).performClick();

        final SeekBar seek = (SeekBar) activity.findViewById(R.id.seek);
        activity.findViewById(R.id.play_speed_2).performClick();
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return seek.getProgress() >= 60;
            }
        }, 5000);
        View track = activity.findViewById(R.id.track_bar);
        track.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 5, 0));
        int from = player.getCurrentPosition();
        track.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10 + track.getWidth() / 2, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(from + 200, player.getCurrentPosition());
        track.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 10 - 5 * track.getWidth(), 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, player.getCurrentPosition());
        controller.pause().stop().destroy();

        String saved = drawing();
        assertTrue(saved, saved.contains("<CIRCLE><posX>60.0</posX><posY>60.0</posY>") && saved.contains("<radius>30.0</radius>"));
        assertTrue(saved, saved.contains("<STROKE>") && saved.contains("<posX2>250.0</posX2>") && saved.contains("<color>-16776961</color>"));
        assertTrue(saved, saved.contains("<comment>Bend the knees</comment>"));
        assertFalse(saved, saved.contains("CUBE"));

        open(original);
        assertEquals(DataSource.toDataSource(copy.getPath()), shadowOf(player).getDataSource());
        controller.pause().stop().destroy();
        assertEquals(saved, drawing());

        open(original).findViewById(R.id.selectorClearButton).performClick();
        controller.get().findViewById(R.id.delete).performClick();
        controller.pause().stop().destroy();
        assertFalse(drawing().contains("CIRCLE"));
    }

    @Test
    public void fileThatIsNotMp4ShowsToast() throws Exception {
        File clip = new File(folder, "clip.mov");
        Files.copy(original.toPath(), clip.toPath());
        open(clip);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_unsupported_file), ShadowToast.getTextOfLatestToast());
        assertEquals(DataSource.toDataSource(clip.getPath()), shadowOf(player).getDataSource());
        assertFalse(copy.exists());
    }

    private DrawToolActivity open(File file) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrawToolActivity.class)
                .putExtra("file", file.getPath()).putExtra("action", "library");
        controller = Robolectric.buildActivity(DrawToolActivity.class, intent).setup();
        final DrawToolActivity activity = controller.get();
        ((TextureView) activity.findViewById(R.id.player)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 96, 64);
        TestSupport.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((SeekBar) activity.findViewById(R.id.seek)).getMax() == 2000;
            }
        }, 5000);
        return activity;
    }

    private static void tool(DrawToolActivity activity, int id) {
        activity.findViewById(R.id.selectorButton).performClick();
        activity.findViewById(id).performClick();
    }

    private static void drag(View view, float x1, float y1, float x2, float y2) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x2, y2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private String drawing() throws Exception {
        return new String(Files.readAllBytes(new File(folder, "drawing.xml").toPath()), "UTF-8");
    }
}
