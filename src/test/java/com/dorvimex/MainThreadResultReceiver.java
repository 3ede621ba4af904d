package com.dorvimex;

import android.os.Bundle;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Lets ResultReceiver.send run as on Android: the result is posted to the receiver's handler (the
 * main thread for the app's receivers) instead of Robolectric's direct call on the sending thread.
 */
@Implements(ResultReceiver.class)
public class MainThreadResultReceiver {

    @RealObject
    private ResultReceiver realReceiver;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        Shadow.directlyOn(realReceiver, ResultReceiver.class, "send",
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
    }
}
