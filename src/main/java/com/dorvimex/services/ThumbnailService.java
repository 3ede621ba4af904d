package com.dorvimex.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class ThumbnailService extends Service {

    private static final String TAG = ThumbnailService.class.getName();
    private ThumbnailTask thumbnailTask;

    // JNI interface
    static {
        // The FFmpeg libraries load before videoController, which declares the native methods
        // below, so they are already in the process when it loads.
        System.loadLibrary("avutil-54");
        System.loadLibrary("avcodec-56");
        System.loadLibrary("avformat-56");
        System.loadLibrary("swscale-3");
        System.loadLibrary("swresample-1");
        System.loadLibrary("videoController");
    }

    private static native int prepare_video(int disp_w, int disp_h);
    private static native int finish_and_free();
    private static native void initialize();
    private static native int open_source_file(String path);
    private static native int[] get_video_res();
    private static native int get_frame_rate();
    private static native int get_duration();
    private static native int get_video_frame(String storePath, int frame);

    public ThumbnailService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An AsyncTask can be executed only once, so each start command gets its own task.
        this.thumbnailTask = new ThumbnailTask();
        thumbnailTask.startId = startId;
        // The native side holds one video at a time, so the tasks run one after another.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            thumbnailTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, intent.getStringExtra("fileName"));
        } else {
            thumbnailTask.execute(intent.getStringExtra("fileName"));
        }
        // Restarted after the system stopped it, the service gets its file name again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        thumbnailTask.cancel(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void init(String fileName) {
        this.initialize();
        int error = this.open_source_file(fileName);
        // A negative result means the file could not be opened; it is only logged.
        if (error < 0) {
            Log.e(TAG, "Error opening file: " + fileName);
        }
    }

    private class ThumbnailTask extends AsyncTask<String, Void, Boolean> {
        private int startId;

        @Override
        protected Boolean doInBackground(String... params) {
            String fileName = params[0];
            init(fileName);
            int[] frameSize = get_video_res();
            // Only a status of 0 leads to frame extraction and the native cleanup below.
            int status = prepare_video(frameSize[0], frameSize[1]);
            boolean finished = false;
            if (status == 0) {
                // The thumbnail is stored under the name of the folder holding the video
                String withoutVideo = fileName.substring(0, fileName.lastIndexOf('/'));
                // For /sdcard/videos/user1/clip.mp4, withoutVideo is /sdcard/videos/user1 and
                // userFolder is user1.
                String userFolder = withoutVideo.substring(withoutVideo.lastIndexOf('/') + 1, withoutVideo.length());
                // Frame index 0 is the first frame of the video.
                get_video_frame(userFolder, 0);
                finish_and_free();
                finished = true;
            }
            return finished;
        }

        @Override
        protected void onPostExecute(Boolean finished) {
            // The service stops itself whether or not the extraction succeeded, unless a later
            // start command still waits for its task.
            stopSelf(startId);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }
}
