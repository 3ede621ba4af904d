/*
 * Snackbar action that reverses a removal. VideoLibraryFragment builds it with the removed item
 * and the position that row held. A click sends VideoService an ACTION_UNDO_REMOVE intent carrying
 * both. When that result returns, the fragment reinserts the item at the stored position and shows
 * a confirmation snackbar.
 */
package com.dorvimex.listener.library;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.dorvimex.model.VideoItem;
import com.dorvimex.services.library.VideoReceiver;
import com.dorvimex.services.library.VideoService;

/**
 * Listener class that restores a removed video to the list
 */
public class UndoRemoveVideoListener implements View.OnClickListener {

    private final String TAG = getClass().getName();

    private Context context;

    private VideoItem video;
    /**
     * Position the row had when it was removed; fixed here and not re-read on click.
     */
    private int position;
    private VideoReceiver videoReceiver;

    public UndoRemoveVideoListener(Context context, VideoItem video, int position,
                                   VideoReceiver videoReceiver) {
        this.context = context;
        this.video = video;
        this.position = position;
        this.videoReceiver = videoReceiver;
    }

    /**
     * The clicked view is not read; the item and position all come from the constructor.
     */
    @Override
    public void onClick(View v) {
        Intent extras = new Intent(context, VideoService.class);

        extras.putExtra("video",video);
        extras.putExtra("position",position);

        startActionService(VideoService.ActionType.ACTION_UNDO_REMOVE,extras);
    }

    private void startActionService(VideoService.ActionType sendType, Intent extras) {
        extras.putExtra("ACTION_TYPE",sendType);
        extras.putExtra("videoReceiver", videoReceiver);
        context.startService(extras);
    }
}
