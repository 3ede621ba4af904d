/*
 * Playback footer with play and pause buttons and a seek bar for a MediaPlayer. The host Context
 * must implement OnMediaIsPlaying, which is told about every tap on play. setPlayer starts a
 * TimeLineThread that moves the seek bar along with playback, and destroy stops it; dragging the
 * bar pauses the player and seeks it. Call setPlayer and setCanvas before any button or seek bar
 * event, because the handlers use player and canvas without null checks.
 */
package com.dorvimex.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.dorvimex.R;
import com.dorvimex.threads.TimeLineThread;

import java.io.IOException;

public class FooterTool extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    private static final String TAG = FooterTool.class.getName();

    private Context context;

    private SeekBar seek;

    private ImageView playVideo;
    private ImageView pauseVideo;

    private MediaPlayer player;
    private CanvasView canvas;

    private TimeLineThread timeLineThread;

    // Container Activity must implement this interface
    public interface OnMediaIsPlaying {
        public void OnMediaIsPlaying();
    }

    OnMediaIsPlaying mCallback;

    public FooterTool(Context c, AttributeSet attrs) {
        super(c, attrs);

        context = c;

        setOrientation(HORIZONTAL);

        setGravity(Gravity.CENTER);

        LayoutInflater.from(context).inflate(R.layout.footer_tool, this, true);

        // The cast fails with ClassCastException when the Context doesn't implement
        // OnMediaIsPlaying.
        mCallback = (OnMediaIsPlaying) c;

        seek = (SeekBar) findViewById(R.id.seek);

        playVideo = (ImageView) findViewById(R.id.playVideo);
        playVideo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Runs on every tap on play, before the check, even when the player is already
                // playing.
                mCallback.OnMediaIsPlaying();

                if (!player.isPlaying()){

                    playVideo.setVisibility(GONE);
                    pauseVideo.setVisibility(VISIBLE);

                    // A non-looping player is prepared again before each start. One that is already
                    // prepared (paused or played to the end) refuses and starts as it is; one that
                    // can't be prepared is not started.
                    if (!player.isLooping()) {

                        try {

                            player.prepare();

                        } catch (IllegalStateException e) {
                            // Already prepared.
                        } catch (IOException e) {
                            e.printStackTrace();
                            playVideo.setVisibility(VISIBLE);
                            pauseVideo.setVisibility(GONE);
                            return;
                        }
                    }

                    player.start();
                }
            }
        });

        pauseVideo = (ImageView) findViewById(R.id.pauseVideo);
        pauseVideo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if (player.isPlaying()) {

                    playVideo.setVisibility(VISIBLE);
                    pauseVideo.setVisibility(GONE);

                    player.pause();
                }
            }
        });

        seek.setOnSeekBarChangeListener(this);
    }

    /**
     * Each non-null player starts a new TimeLineThread. An earlier thread is not stopped here, and
     * destroy stops only the last one stored.
     */
    public void setPlayer(MediaPlayer player) {

        this.player = player;

        if (this.player != null) {

            this.timeLineThread = new TimeLineThread(this, this.player);
            this.timeLineThread.start();
        }
    }

    public void setCanvas(CanvasView canvas) {
        this.canvas = canvas;
    }

    public void setSeekBarMax (int max) {
        seek.setMax(max);
    }

    public void setSeekBarProgress (int progress) {
        seek.setProgress(progress);
    }

    /**
     * Needs a thread started by setPlayer; otherwise timeLineThread is null here.
     */
    public void destroy () {
        timeLineThread.setRun(false);
        timeLineThread = null;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Also runs when the TimeLineThread sets the progress, so the canvas action is reset to
        // "Delete" during playback too. Only drags by the user make the player seek.
        canvas.setAction("Delete");

        if (fromUser) {
            player.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

        player.pause();

        playVideo.setVisibility(VISIBLE);
        pauseVideo.setVisibility(GONE);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The player stays paused after the drag, and the play button that onStartTrackingTouch
        // already showed resumes it.
        player.pause();
    }
}
