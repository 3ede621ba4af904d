/*
 * Stand-in for the MediaCodec transcoding engine, which can't run here: it copies the source
 * to the target unchanged (the format strategy is not applied) on a thread of its own, and
 * reports progress, completion or failure to the listener on the main looper.
 */
package com.dorvimex.tool.media;

import android.os.Handler;
import android.os.Looper;

import com.dorvimex.tool.media.format.MediaFormatStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a video to a new file in the background.
 */
public class MediaTranscoder {

    private static MediaTranscoder instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Called on the main looper. Progress is a fraction from 0 to 1.
     */
    public interface Listener {
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }

    public static synchronized MediaTranscoder getInstance() {
        if (instance == null) {
            instance = new MediaTranscoder();
        }
        return instance;
    }

    /**
     * Opens the source at once (a missing one throws here), then copies it on a new thread.
     */
    public void transcodeVideo(String inPath, final String outPath, MediaFormatStrategy outFormatStrategy,
                               final Listener listener) throws IOException {
        final long length = new File(inPath).length();
        final InputStream in = new FileInputStream(inPath);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream out = new FileOutputStream(outPath);
                    try {
                        byte[] buf = new byte[64 * 1024];
                        long done = 0;
                        int len;
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                            done += len;
                            final double progress = length > 0 ? (double) done / length : 1;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onTranscodeProgress(progress);
                                }
                            });
                        }
                    } finally {
                        out.close();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTranscodeCompleted();
                        }
                    });
                } catch (final IOException e) {
                    new File(outPath).delete();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTranscodeFailed(e);
                        }
                    });
                } finally {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }, "MediaTranscoder").start();
    }
}
