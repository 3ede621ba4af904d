/*
 * Click handler for a row's upload button. It shows the progress arc and queues two S3 uploads
 * into the item's user + date folder: the thumbnail, then the original.mp4 beside it. It then
 * sends VideoService an ACTION_UPLOAD intent. Only the video transfer gets a listener, so the arc
 * and the row reset follow that transfer alone. The thumbnail upload's progress or failure is
 * never shown. The item and transfer utility are fixed at construction, while the row position is
 * read from the clicked view's holder tag.
 */
package com.dorvimex.listener.library;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.github.lzyzsd.circleprogress.ArcProgress;
import com.dorvimex.R;
import com.dorvimex.adapters.holders.VideoLibraryViewHolder;
import com.dorvimex.model.VideoItem;
import com.dorvimex.services.library.VideoReceiver;
import com.dorvimex.services.library.VideoService;

import java.io.File;

public class UploadVideoListener implements View.OnClickListener {

    private final String TAG = getClass().getName();

    private Context context;

    private VideoReceiver videoReceiver;
    private VideoItem video;

    /**
     * After a click this holds the video upload's observer; the thumbnail's observer is
     * overwritten.
     */
    private TransferObserver observer;
    private TransferUtility transferUtility;

    public UploadVideoListener(Context context, VideoItem video, VideoReceiver videoReceiver, TransferUtility transferUtility) {
        this.context = context;
        this.video = video;
        this.videoReceiver = videoReceiver;
        this.transferUtility = transferUtility;
    }

    @Override
    public void onClick(View v) {

        // The clicked view's tag must be a VideoLibraryViewHolder, or this cast throws
        // ClassCastException.
        VideoLibraryViewHolder holder = (VideoLibraryViewHolder) v.getTag();

        final int position = holder.getPosition();

        holder.getProgress().setVisibility(View.VISIBLE);
        holder.getProgress().setBottomText("UPLOADING");
        holder.getPlay().setVisibility(View.INVISIBLE);


        Intent extras = new Intent(context,VideoService.class);
        extras.putExtra("video",video);
        extras.putExtra("position",position);

        // Derives the video file from the thumbnail path: ".../abc/thumbnail.jpg" becomes
        // ".../abc/original.mp4"; a path without "thumbnail.jpg" stays the same.
        String videoPath = video.getVideoPath().replace("thumbnail.jpg", "original.mp4");

        // first, upload thumbnail file
        File fileToUpload = new File(video.getVideoPath());
        // The thumbnail and video share the user + date folder in bucket "dorvimex-mobile". Both
        // uploads are queued at once; nothing waits between them.
        observer = transferUtility.upload("dorvimex-mobile", video.getUser() + video.getDate() + File.separator + "thumbnail.jpg", fileToUpload);

        // second, upload video
        File fileToUploadVideo = new File(videoPath);
        // Reassigning the observer means the listener below is attached to this video upload only.
        observer = transferUtility.upload("dorvimex-mobile", video.getUser() + video.getDate()
                + File.separator + "original.mp4", fileToUploadVideo);

        observer.setTransferListener(new TransferListener() {

            ArcProgress progress = holder.getProgress();

            @Override
            public void onStateChanged(int id, TransferState state) {
                // COMPLETED resets the row and greys the upload button; a failure (onError) only
                // resets the row. Other states leave the arc shown.
                if(state.name().compareTo("COMPLETED") == 0){
                    holder.getProgress().setVisibility(View.INVISIBLE);
                    holder.getPlay().setVisibility(View.VISIBLE);
                    ImageButton uploadButton = holder.getUploadVideo();
                    uploadButton.setBackground(context.getResources().getDrawable(R.drawable.button_circle_grey));
                    uploadButton.setImageDrawable(context.getResources().getDrawable(R.drawable.cloud_grey));
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                if(bytesTotal != 0){
                    // Converts bytes to arc units, multiplying first to keep precision: with max
                    // 100, 3 MB of 12 MB gives 25. The check skips updates while the total is
                    // still zero.
                    progress.setProgress((int) ( (progress.getMax() * bytesCurrent) / bytesTotal) );
                }
            }

            @Override
            public void onError(int id, Exception ex) {
                Log.e(TAG, "Id: " + id + " Exception: " + ex.getMessage());
                holder.getProgress().setVisibility(View.INVISIBLE);
                holder.getPlay().setVisibility(View.VISIBLE);
            }
        });

        // Sent once both uploads are queued, not when they finish; VideoLibraryFragment answers
        // ACTION_UPLOAD with an "uploading" snackbar.
        startActionService(VideoService.ActionType.ACTION_UPLOAD,extras);
    }

    /**
     * Adds the action type and the receiver, then starts VideoService, the same steps as the other
     * library listeners.
     */
    private void startActionService(VideoService.ActionType sendType, Intent extras) {
        extras.putExtra("ACTION_TYPE",sendType);
        extras.putExtra("videoReceiver", videoReceiver);
        context.startService(extras);
    }
}
