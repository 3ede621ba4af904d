package com.dorvimex.services.home;

import android.os.Handler;

import com.dorvimex.services.ServiceResultReceiver;

/**
 * Hands the news service's results to the Receiver set on it.
 */
public class NewsReceiver extends ServiceResultReceiver {

    public NewsReceiver(Handler handler) {
        super(handler);
    }
}
