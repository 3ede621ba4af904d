package com.dorvimex;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.dorvimex.fragments.VideoLibraryFragment;
import com.dorvimex.services.ThumbnailService;
import com.dorvimex.services.library.VideoService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Has the device's camera app record a video and stores it like an imported one: a new folder with
 * original.mp4 and its thumbnail. The server is told and DrawToolActivity opens it in "record" mode.
 */
public class RecordVideoActivity extends AppCompatActivity {

    private final String TAG = getClass().getName();

    private static final int RECORD_VIDEO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity is already waiting for the camera's result.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), RECORD_VIDEO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled recording just finishes.
        if (requestCode == RECORD_VIDEO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            String email = getIntent().getStringExtra("email");
            String targetPath = VideoLibraryFragment.getOutputInternalMediaPath(email);

            // Both streams are closed when the copy ends, also on a read or write error.
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(targetPath)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (Exception e) {
                Log.e(TAG, "[RecordVideoActivity] Error storing the recorded video", e);
            }

            Intent thumbnailIntent = new Intent(this, ThumbnailService.class);
            thumbnailIntent.putExtra("fileName", targetPath);
            startService(thumbnailIntent);

            // The server knows the video by its folder name.
            ResultReceiver videoReceiver = getIntent().getParcelableExtra("videoReceiver");
            Intent videoIntent = new Intent(this, VideoService.class);
            videoIntent.putExtra("ACTION_TYPE", VideoService.ActionType.ACTION_CREATED);
            videoIntent.putExtra("owner", email);
            videoIntent.putExtra("title", new File(targetPath).getParentFile().getName());
            videoIntent.putExtra("videoReceiver", videoReceiver);
            startService(videoIntent);

            Intent drawToolIntent = new Intent(this, DrawToolActivity.class);
            drawToolIntent.putExtra("file", targetPath);
            drawToolIntent.putExtra("email", email);
            drawToolIntent.putExtra("action", "record");
            startActivity(drawToolIntent);
        }
        finish();
    }
}
