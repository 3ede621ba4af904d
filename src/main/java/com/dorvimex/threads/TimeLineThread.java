/*
 * Keeps pushing the player's current position into the footer's seek bar, with no pause between
 * updates, until setRun(false) clears the flag.
 */
package com.dorvimex.threads;

import android.media.MediaPlayer;

import com.dorvimex.views.FooterTool;

public class TimeLineThread extends Thread {

    private static final String TAG = TimeLineThread.class.getName();

    /**
     * Volatile so that a call to setRun from another thread, such as FooterTool.destroy, is seen
     * by the loop.
     */
    private volatile boolean run;

    private FooterTool footer;

    private MediaPlayer player;

    public TimeLineThread(FooterTool footer, MediaPlayer player) {
        this.footer = footer;
        this.player = player;
        this.run = true;
    }

    public void run() {

        while (run) {

            if (player != null && footer != null) {

                footer.setSeekBarProgress(player.getCurrentPosition());
            }
        }
    }

    public void setRun(boolean run) {
        this.run = run;
    }
}
