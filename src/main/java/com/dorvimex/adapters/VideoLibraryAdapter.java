/*
 * Binds VideoItem rows to video_item views and keeps the list and the RecyclerView in step when
 * videos are removed, inserted or appended. Each bind sets the user and date label and loads a
 * rotated, center-cropped thumbnail from the item's local path with Picasso. It also attaches new
 * remove, play, upload and download listeners built from the item, the VideoReceiver and the
 * TransferUtility. Appending remote videos also starts thumbnail downloads to those same local
 * paths.
 */
package com.dorvimex.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.squareup.picasso.Picasso;
import com.dorvimex.R;
import com.dorvimex.adapters.holders.VideoLibraryViewHolder;
import com.dorvimex.listener.library.DownloadVideoListener;
import com.dorvimex.listener.library.PlayVideoListener;
import com.dorvimex.listener.library.RemoveVideoListener;
import com.dorvimex.listener.library.UploadVideoListener;
import com.dorvimex.model.VideoItem;
import com.dorvimex.services.library.VideoReceiver;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class VideoLibraryAdapter extends RecyclerView.Adapter<VideoLibraryViewHolder> implements Serializable {

    private final String TAG = getClass().getName();
    private List<VideoItem> videos;
    private TransferUtility transferUtility;
    private Context context;
    private VideoReceiver videoReceiver;

    public VideoLibraryAdapter(Context context, List<VideoItem> videos, VideoReceiver videoReceiver, TransferUtility transferUtility) {

        this.context = context;
        this.videos = videos;
        this.videoReceiver = videoReceiver;
        this.transferUtility = transferUtility;
    }

    @Override
    public VideoLibraryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.video_item, parent, false);
        return new VideoLibraryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VideoLibraryViewHolder holder, int position) {

        // The label reads the user, a comma and a space, then the video date.
        holder.getVideoDate().setText(videos.get(position).getUser() + ", "+ videos.get(position).getVideoDate());
        // The thumbnail is read from the item's video path, which is where addVideos downloads
        // remote thumbnails; rotate(90) turns the image a quarter turn before fit scales it to the
        // view.
        Picasso.with(context).load(new File(videos.get(position).getVideoPath())).rotate(90).fit().into(holder.getVideoThumbnail());
        holder.getVideoThumbnail().setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.getRemoveVideo().setOnClickListener(new RemoveVideoListener(context, videos.get(position), videoReceiver));
        // Play receives the whole list rather than this row's item, unlike the other three
        // listeners.
        holder.getVideoThumbnail().setOnClickListener(new PlayVideoListener(context, videos, videoReceiver));
        holder.getUploadVideo().setOnClickListener(new UploadVideoListener(context, videos.get(position), videoReceiver, transferUtility));
        holder.getDownloadVideo().setOnClickListener(new DownloadVideoListener(context, videos.get(position), videoReceiver, transferUtility));

    }

    @Override
    public int getItemCount() {
        return videos != null ? videos.size() : 0;
    }

    /**
     * position must be inside the list, or List.remove throws IndexOutOfBoundsException.
     */
    public void removeVideo(int position) {

        videos.remove(position);
        notifyItemRemoved(position);
        // Rebinds rows from the removal point onward, because their listeners captured items by
        // their old positions; removing position 1 of 4 rebinds from position 1 with a count of 3.
        notifyItemRangeChanged(position, getItemCount());
    }

    public void addVideo(int position, VideoItem video) {

        // Inserting at position shifts later items down by one, so they are rebound below for the
        // same listener reason.
        videos.add(position, video);
        notifyItemInserted(position);
        notifyItemRangeChanged(position, getItemCount());
    }

    public void addVideos(List<VideoItem> videos) {

        // The batch is appended, so its rows start at the old end of the list.
        int position = this.videos.size();
        this.videos.addAll(videos);
        for(VideoItem video: videos){
            // Only remote videos fetch a thumbnail. The key is user + date + "/thumbnail.jpg" in
            // the "dorvimex-mobile" bucket, and the file is saved at the item's video path.
            if(video.isRemote()){
                String videoPath = video.getVideoPath();
                File fileToDownload = new File(videoPath);
                transferUtility.download("dorvimex-mobile",
                        video.getUser() + video.getDate() + "/thumbnail.jpg",
                        fileToDownload);
            }
            // The post-increment reports each appended row in turn: an old size of 2 plus 3 videos
            // reports positions 2, 3 and 4.
            notifyItemInserted(position++);
        }
        // Rebinds every row after the batch.
        notifyItemRangeChanged(0, getItemCount());
    }
}
