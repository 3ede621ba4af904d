/*
 * Click handler for playing a library video. It looks up the item in the shared list by the
 * clicked holder's position and sends VideoService an ACTION_PLAY intent. It then opens
 * DrawToolActivity on the original.mp4 stored beside the item's thumbnail. Unlike the remove,
 * download and upload listeners, it holds the whole list rather than one item, so it plays
 * whatever sits at that position when clicked.
 */
package com.dorvimex.listener.library;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dorvimex.DrawToolActivity;
import com.dorvimex.adapters.holders.VideoLibraryViewHolder;
import com.dorvimex.model.VideoItem;
import com.dorvimex.services.library.VideoReceiver;
import com.dorvimex.services.library.VideoService;

import java.util.List;

/**
 * Listener class for playing the local video
 */
public class PlayVideoListener implements View.OnClickListener {

    /**
     * Indexed by the holder's position on each click, so it must stay in step with the rows shown;
     * a position past its end throws IndexOutOfBoundsException.
     */
    private List<VideoItem> videos;
    private Context context;
    private VideoReceiver videoReceiver;

    /**
     * Public constructor
     * @param context Context
     */
    public PlayVideoListener(Context context, List<VideoItem> videos, VideoReceiver videoReceiver) {
        this.context = context;
        this.videos = videos;
        this.videoReceiver = videoReceiver;
    }

    @Override
    public void onClick(View v) {

        VideoLibraryViewHolder holder = (VideoLibraryViewHolder) v.getTag();

        final int position = holder.getPosition();

        VideoItem video = videos.get(position);

        Intent extras = new Intent(context,VideoService.class);
        extras.putExtra("video",video);
        extras.putExtra("position",position);

        // The service intent is sent before the activity starts; both calls return at once, so
        // neither waits for the other.
        startActionService(VideoService.ActionType.ACTION_PLAY,extras);

        Intent drawToolIntent = new Intent(context, DrawToolActivity.class);
        // Same path rewrite as for downloads: "thumbnail.jpg" in the stored path becomes
        // "original.mp4" in the same folder.
        drawToolIntent.putExtra("file", video.getVideoPath().replace("thumbnail.jpg","original.mp4"));
        drawToolIntent.putExtra("action", "library");
        context.startActivity(drawToolIntent);
    }

    /**
     * Method that helps to start service
     * @param sendType action type
     * @param extras bundle
     */
    private void startActionService(VideoService.ActionType sendType, Intent extras) {
        extras.putExtra("ACTION_TYPE",sendType);
        extras.putExtra("videoReceiver", videoReceiver);
        context.startService(extras);
    }
}
