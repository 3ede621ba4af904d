/*
 * Click handler for a library row's download button. It reads the row's holder from the clicked
 * view's tag and shows the progress arc. It then queues an S3 download of the item's original.mp4
 * into the local folder beside its thumbnail, and sends VideoService an ACTION_DOWNLOAD intent.
 * The attached TransferListener moves the arc as bytes arrive and restores the play button when
 * the transfer completes or fails. The item and the transfer utility are fixed when the listener
 * is built; only the row position is read per click.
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

/**
 * Listener class for downloading video from server
 */
public class DownloadVideoListener implements View.OnClickListener {

    private final String TAG = getClass().getName();

    private Context context;
    private VideoReceiver videoReceiver;
    private VideoItem video;

    /**
     * Replaced on each click, so only the latest download's observer is kept here.
     */
    private TransferObserver observer;
    private TransferUtility transferUtility;

    /**
     * Public constructor
     * @param context Context
     */
    public DownloadVideoListener(Context context, VideoItem video, VideoReceiver videoReceiver, TransferUtility transferUtility) {
        this.context = context;
        this.video = video;
        this.videoReceiver = videoReceiver;
        this.transferUtility = transferUtility;
    }


    @Override
    public void onClick(View v) {

        // The clicked view's tag must be a VideoLibraryViewHolder, otherwise this cast throws
        // ClassCastException.
        VideoLibraryViewHolder holder = (VideoLibraryViewHolder) v.getTag();

        // Row position at click time, sent in the service intent under "position" so the result
        // can name the row.
        final int position = holder.getPosition();

        holder.getProgress().setVisibility(View.VISIBLE);
        holder.getProgress().setBottomText("DOWNLOADING");
        holder.getPlay().setVisibility(View.INVISIBLE);


        Intent extras = new Intent(context,VideoService.class);
        extras.putExtra("video",video);
        extras.putExtra("position",position);

        // The local video sits beside its thumbnail: ".../abc/thumbnail.jpg" becomes
        // ".../abc/original.mp4". replace changes every occurrence, and a path without
        // "thumbnail.jpg" is kept unchanged, so the download would overwrite that file.
        String videoPath = video.getVideoPath().replace("thumbnail.jpg", "original.mp4");

        File fileToDownload = new File(videoPath);
        // The key in bucket "dorvimex-mobile" is user + date + "/original.mp4", the same key
        // UploadVideoListener writes.
        observer = transferUtility.download("dorvimex-mobile", video.getUser() + video.getDate()
                + File.separator + "original.mp4", fileToDownload);

        observer.setTransferListener(new TransferListener() {
            ArcProgress progress = holder.getProgress();

            @Override
            public void onStateChanged(int id, TransferState state) {
                // COMPLETED resets the row and greys the button; a failure (onError) only resets the
                // row. Other states leave the progress arc shown.
                if(state.name().compareTo("COMPLETED") == 0){
                    holder.getProgress().setVisibility(View.INVISIBLE);
                    holder.getPlay().setVisibility(View.VISIBLE);
                    ImageButton downloadButton = holder.getDownloadVideo();
                    downloadButton.setBackground(context.getResources().getDrawable(R.drawable.button_circle_grey));
                    downloadButton.setImageDrawable(context.getResources().getDrawable(R.drawable.cloud_grey));
                }
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                if(bytesTotal != 0){
                    // Scales bytes to the arc's maximum, multiplying before dividing so the long
                    // arithmetic keeps precision: with max 100, 512 of 2048 bytes gives 25. The
                    // zero check avoids dividing by zero before the total is known.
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

        // Runs right after the download is queued, not when it ends. In VideoLibraryFragment, an
        // ACTION_DOWNLOAD result only shows a "downloading" snackbar while the transfer still
        // runs.
        startActionService(VideoService.ActionType.ACTION_DOWNLOAD,extras);
    }

    /**
     * Method that helps to start service
     * @param sendType action type
     * @param extras bundle
     */
    private void startActionService(VideoService.ActionType sendType, Intent extras) {
        // Adds the action type and the receiver to the intent, then starts VideoService; the play,
        // remove, undo and upload listeners use the same steps.
        extras.putExtra("ACTION_TYPE",sendType);
        extras.putExtra("videoReceiver", videoReceiver);
        context.startService(extras);
    }
}
