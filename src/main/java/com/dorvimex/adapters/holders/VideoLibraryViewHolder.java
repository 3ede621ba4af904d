/*
 * Row holder for the video library list. The constructor finds the date, the thumbnail, the three
 * action buttons, the progress arc and the play icon once, and the getters expose them. It also
 * sets itself as the tag of the thumbnail and of the three buttons, which is how click listeners
 * get back to the row's holder.
 */
package com.dorvimex.adapters.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.dorvimex.R;

/**
 * Holds the views of a video row. The holder is the tag of the thumbnail and of the remove, upload
 * and download buttons, so their listeners find the row from the clicked view.
 */
public class VideoLibraryViewHolder extends RecyclerView.ViewHolder {

    private TextView videoDate;
    private ImageView videoThumbnail;
    private ImageButton removeVideo;
    private ImageButton uploadVideo;
    private ImageButton downloadVideo;
    private ArcProgress progress;
    private ImageView play;

    public VideoLibraryViewHolder(View itemView) {
        super(itemView);
        videoDate = (TextView) itemView.findViewById(R.id.videoDate);
        videoThumbnail = (ImageView) itemView.findViewById(R.id.videoThumbnail);
        removeVideo = (ImageButton) itemView.findViewById(R.id.removeVideo);
        uploadVideo = (ImageButton) itemView.findViewById(R.id.uploadVideo);
        downloadVideo = (ImageButton) itemView.findViewById(R.id.downloadVideo);
        progress = (ArcProgress) itemView.findViewById(R.id.progress);
        play = (ImageView) itemView.findViewById(R.id.play);

        // The tags are set once, in the constructor, so a recycled holder keeps them. The progress
        // arc and the play icon get no tag, so a listener on them can't find the row this way.
        videoThumbnail.setTag(this);
        removeVideo.setTag(this);
        uploadVideo.setTag(this);
        downloadVideo.setTag(this);
    }

    public TextView getVideoDate() {
        return videoDate;
    }

    public ImageView getVideoThumbnail() {
        return videoThumbnail;
    }

    public ImageButton getRemoveVideo() {
        return removeVideo;
    }

    public ImageButton getUploadVideo() {
        return uploadVideo;
    }

    public ImageButton getDownloadVideo() {
        return downloadVideo;
    }

    public ArcProgress getProgress() {
        return progress;
    }

    public ImageView getPlay() {
        return play;
    }
}
