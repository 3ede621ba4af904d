package com.dorvimex.services.library;

import android.os.Handler;

import com.dorvimex.services.ServiceResultReceiver;

/**
 * Hands the video service's results to the Receiver set on it.
 */
public class VideoReceiver extends ServiceResultReceiver {

    public VideoReceiver(Handler handler) {
        super(handler);
    }
}
