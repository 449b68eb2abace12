package com.alsatro.simple;

import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Where Robolectric's own shadows act otherwise than a device, these act as the device does. */
public final class DeviceShadows {

    private DeviceShadows() {
    }

    /**
     * A device ignores Debug.stopMethodTracing() when no trace runs (the app calls it at every start);
     * Robolectric's shadow throws "Tracing is not started" there.
     */
    @Implements(Debug.class)
    public static class MethodTracing {

        @Implementation
        protected static void stopMethodTracing() {
        }
    }

    /**
     * A device hands a result to the receiver on the handler it was made with (here the main thread);
     * Robolectric's shadow calls it on the sender's thread.
     */
    @Implements(ResultReceiver.class)
    public static class ResultOnHandler {

        @RealObject
        private ResultReceiver real;

        @Implementation
        protected void send(int resultCode, Bundle resultData) {
            Handler handler = ReflectionHelpers.getField(real, "mHandler");
            Runnable deliver = () -> ReflectionHelpers.callInstanceMethod(real, "onReceiveResult",
                    ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
            if (handler != null) {
                handler.post(deliver);
            } else {
                deliver.run();
            }
        }
    }
}
