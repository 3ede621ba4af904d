/*
 * Copies the file at videoPath to targetPath on this background thread, then posts back to the
 * Handler's thread to dismiss the progress dialog, start ThumbnailService on the copy and open
 * DrawToolActivity for it with the "library" action and the user's email. The post happens whether
 * the copy succeeded or failed; a copy error is only logged.
 */
package com.dorvimex.threads;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.dorvimex.DrawToolActivity;
import com.dorvimex.model.User;
import com.dorvimex.services.ThumbnailService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImportThread extends Thread {

    private static final int BYTE_ARRAY_SIZE = 1024;

    private final String TAG = getClass().getName();

    private Context context;

    private ProgressDialog progressDialog;

    private String videoPath;
    private String targetPath;

    /**
     * Created by the no-argument constructor while the ImportThread object is being built, so it
     * is tied to the Looper of the constructing thread, not to this one; the constructor must run
     * on a thread with a Looper, normally the main thread, which then handles the dialog and the
     * intents.
     */
    private Handler importHandler = new Handler();

    private User user;

    public ImportThread(Context context, User user, String videoPath, String targetPath, ProgressDialog progressDialog) {
        this.context = context;
        this.user = user;
        this.videoPath = videoPath;
        this.targetPath = targetPath;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run() {

        // Both files are closed when the copy ends, also on a read or write error.
        try (InputStream in = new FileInputStream(new File(videoPath));
             OutputStream out = new FileOutputStream(new File(targetPath))) {

            byte[] buf = new byte[BYTE_ARRAY_SIZE];
            int len;
            // Copy the bits from instream to outstream
            while ((len = in.read(buf)) > 0) {
                // Writes only the len bytes just read, since the last chunk is usually shorter
                // than the 1024-byte buffer.
                out.write(buf, 0, len);
            }

        } catch (Exception e) {
            Log.e(TAG, "[ImportThread] Error reading video locations", e);
        }

        importHandler.post(new Runnable() {
            @Override
            public void run() {

                progressDialog.dismiss();

                Intent thumbnailIntent = new Intent(context, ThumbnailService.class);
                thumbnailIntent.putExtra("fileName", targetPath);
                context.startService(thumbnailIntent);

                Intent drawToolIntent = new Intent(context, DrawToolActivity.class);
                drawToolIntent.putExtra("file", targetPath);
                drawToolIntent.putExtra("email", user.getEmail());
                drawToolIntent.putExtra("action", "library");
                context.startActivity(drawToolIntent);
            }
        });
    }
}
