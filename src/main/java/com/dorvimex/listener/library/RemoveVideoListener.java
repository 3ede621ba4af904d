/*
 * Click handler for deleting a library video. It sends VideoService an ACTION_REMOVE intent with
 * the item and the row's click-time position, and changes no view itself. In
 * VideoLibraryFragment.processServiceReturn, an ACTION_REMOVE result removes that row. It then
 * offers an undo snackbar backed by UndoRemoveVideoListener.
 */
package com.dorvimex.listener.library;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dorvimex.adapters.holders.VideoLibraryViewHolder;
import com.dorvimex.model.VideoItem;
import com.dorvimex.services.library.VideoReceiver;
import com.dorvimex.services.library.VideoService;

/**
 * Listener class that removes the video from the list
 */
public class RemoveVideoListener implements View.OnClickListener {

    private final String TAG = getClass().getName();

    private Context context;

    /**
     * Bound when the listener is made, while the position is read from the holder on each click.
     */
    private VideoItem video;

    private VideoReceiver videoReceiver;

    public RemoveVideoListener(Context context, VideoItem video, VideoReceiver videoReceiver) {
        this.context = context;
        this.video = video;
        this.videoReceiver = videoReceiver;
    }

    @Override
    public void onClick(View v) {
        // The clicked view's tag must be a VideoLibraryViewHolder, or this cast throws
        // ClassCastException.
        VideoLibraryViewHolder holder = (VideoLibraryViewHolder) v.getTag();

        final int position = holder.getPosition();

        Intent extras = new Intent(context, VideoService.class);

        extras.putExtra("video",video);
        extras.putExtra("position",position);

        startActionService(VideoService.ActionType.ACTION_REMOVE,extras);
    }

    /**
     * Puts the action type and the receiver into the intent before starting VideoService, as the
     * other library listeners do.
     */
    private void startActionService(VideoService.ActionType sendType, Intent extras) {
        extras.putExtra("ACTION_TYPE",sendType);
        extras.putExtra("videoReceiver", videoReceiver);
        context.startService(extras);
    }
}
