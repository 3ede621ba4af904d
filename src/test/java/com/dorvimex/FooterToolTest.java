/*
 * Checks FooterTool against a prepared ShadowMediaPlayer. The control is hosted in Host, a bare
 * activity whose whole content is the footer and which counts OnMediaIsPlaying callbacks. Each
 * test registers a 2000 ms media source, prepares a player, and gives the footer a CanvasView and
 * the player before clicking play and pause. The footer is destroyed in finally so its work stops
 * even when an assertion fails.
 */
package com.dorvimex;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.dorvimex.views.CanvasView;
import com.dorvimex.views.FooterTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The FooterTool control in a screen that hosts it. */
@RunWith(AppTestRunner.class)
public class FooterToolTest {

    /** A screen hosting the control, as its callback interface asks. */
    public static class Host extends Activity implements FooterTool.OnMediaIsPlaying {
        /**
         * Incremented by each OnMediaIsPlaying callback. The first play click must bring it to 1.
         */
        int playing;
        FooterTool footer;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            // The footer is built in code with no attributes. As the content view, its children
            // can be found through the activity's findViewById.
            footer = new FooterTool(this, null);
            setContentView(footer);
        }

        @Override
        public void OnMediaIsPlaying() {
            playing++;
        }
    }

    @Test
    public void playPauseAndSeekReachThePlayer() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/match.mp4"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("/sdcard/match.mp4");
        player.setLooping(true);
        player.prepare();
        host.footer.setCanvas(new CanvasView(host, null));
        // Sets the seek bar's max to the player's 2000 ms. The second test skips this and only
        // checks play and pause.
        host.footer.setSeekBarMax(player.getDuration());
        host.footer.setPlayer(player);
        final SeekBar seek = (SeekBar) host.findViewById(R.id.seek);
        try {
            host.findViewById(R.id.playVideo).performClick();
            assertTrue(player.isPlaying());
            assertEquals(1, host.playing);
            assertEquals(View.VISIBLE, host.findViewById(R.id.pauseVideo).getVisibility());
            // After 500 ms of looper time, the seek bar's progress must catch up to at least 500.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            TestSupport.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return seek.getProgress() >= 500;
                }
            }, 5000);

            host.findViewById(R.id.pauseVideo).performClick();
            assertFalse(player.isPlaying());
            assertEquals(View.VISIBLE, host.findViewById(R.id.playVideo).getVisibility());

            // A tap at three quarters of the bar aims at 3/4 of 2000 = 1500 ms. The wait accepts
            // anything between 1300 and 1700, as long as progress equals the player's position.
            float x = seek.getWidth() * 3 / 4f;
            seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
            seek.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 5, 0));
            TestSupport.idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    int position = player.getCurrentPosition();
                    return position > 1300 && position < 1700 && seek.getProgress() == position;
                }
            }, 5000);
            // Seeking while paused must not start playback.
            assertFalse(player.isPlaying());
        } finally {
            // Destroying the footer stops its updates, so they do not leak into later tests.
            host.footer.destroy();
        }
    }

    @Test
    public void playStartsAndResumesAPlayerThatDoesNotLoop() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/set.mp4"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        MediaPlayer player = new MediaPlayer();
        // In EMULATE mode, a call the real player forbids in its current state leaves the shadow
        // player not playing. A bad call from the footer would therefore fail the isPlaying
        // checks.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as Android's player
        // Looping is left off here, unlike the first test.
        player.setDataSource("/sdcard/set.mp4");
        player.prepare();
        host.footer.setCanvas(new CanvasView(host, null));
        host.footer.setPlayer(player);
        try {
            host.findViewById(R.id.playVideo).performClick();
            assertTrue(player.isPlaying());
            // Play after pause must resume the same prepared player.
            host.findViewById(R.id.pauseVideo).performClick();
            host.findViewById(R.id.playVideo).performClick();
            assertTrue(player.isPlaying());
        } finally {
            host.footer.destroy();
        }
    }
}
