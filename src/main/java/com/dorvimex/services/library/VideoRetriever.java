/*
 * Starts VideoService to fetch one user's videos, putting the e-mail, the action and the caller's
 * VideoReceiver into a single Intent so the service can answer through that receiver.
 */
package com.dorvimex.services.library;

import android.content.Context;
import android.content.Intent;

public class VideoRetriever {

    private final String TAG = getClass().getName();
    private Context context;
    private VideoReceiver videoReceiver;

    public VideoRetriever(Context context, VideoReceiver videoReceiver) {
        this.context = context;
        this.videoReceiver = videoReceiver;
    }

    public void getVideos(String email) {
        Intent extras = new Intent(context, VideoService.class);
        extras.putExtra("email", email);
        startActionService(VideoService.ActionType.ACTION_RETRIEVER, extras);
    }

    /**
     * These extra keys must match the ones VideoService reads in onHandleIntent.
     */
    private void startActionService(VideoService.ActionType sendType, Intent extras) {
        extras.putExtra("ACTION_TYPE", sendType);
        extras.putExtra("videoReceiver", this.videoReceiver);
        context.startService(extras);
    }

}
