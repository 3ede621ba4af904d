/*
 * Starts TipService with the TIP_OF_TODAY action and the receiver through which the service
 * reports the tip asynchronously.
 */
package com.dorvimex.services.home;

import android.content.Context;
import android.content.Intent;

public class TipRetriever {

    private final String TAG = getClass().getName();
    private Context context;
    private TipReceiver tipReceiver;

    public TipRetriever(Context context, TipReceiver tipReceiver) {
        this.context = context;
        this.tipReceiver = tipReceiver;
    }

    public void getTip() {
        Intent extras = new Intent(context, TipService.class);
        startActionService(TipService.ActionType.TIP_OF_TODAY, extras);
    }


    private void startActionService(TipService.ActionType sendType, Intent extras) {
        extras.putExtra("ACTION_TYPE", sendType);
        // TipService reads this extra back as a ResultReceiver.
        extras.putExtra("tipReceiver", tipReceiver);
        context.startService(extras);
    }
}
