package com.dorvimex.services.home;

import android.os.Handler;

import com.dorvimex.services.ServiceResultReceiver;

/**
 * Hands the tip service's results to the Receiver set on it.
 */
public class TipReceiver extends ServiceResultReceiver {

    public TipReceiver(Handler handler) {
        super(handler);
    }
}
