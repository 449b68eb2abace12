package com.alsatro.simple;

import android.appwidget.AppWidgetManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowTextToSpeech;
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

    /**
     * A device's geocoder knows the same places whichever Geocoder asks; Robolectric's shadow keeps its
     * answers per instance, while the app makes a new Geocoder for each lookup. Places are added by the
     * test (Device.reset() forgets them); a lookup answers the places near the point, or with the postal
     * code named.
     */
    @Implements(Geocoder.class)
    public static class Places {

        static final List<Address> KNOWN = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (Address a : KNOWN) {
                if (found.size() < maxResults && Math.abs(a.getLatitude() - latitude) < 0.01
                        && Math.abs(a.getLongitude() - longitude) < 0.01) {
                    found.add(a);
                }
            }
            return found;
        }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (Address a : KNOWN) {
                if (found.size() < maxResults && a.getPostalCode() != null && locationName.contains(a.getPostalCode())) {
                    found.add(a);
                }
            }
            return found;
        }
    }

    /**
     * A device's widget host applies a partial update onto the widget's views;
     * Robolectric's shadow drops it.
     */
    @Implements(AppWidgetManager.class)
    public static class PartialWidgetUpdate extends ShadowAppWidgetManager {

        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            View widget = getViewFor(appWidgetId);
            views.reapply(widget.getContext(), widget);
        }
    }

    /**
     * A device's engine takes time to speak what it is given: it is speaking meanwhile, stop() drops
     * what is left, and each utterance is reported done when its turn is over. Robolectric's shadow
     * records the text but reports every utterance done at once and never speaking.
     */
    @Implements(TextToSpeech.class)
    public static class SpeakingTakesTime extends ShadowTextToSpeech {

        /** About 16 characters a second, a usual speaking rate. */
        private static final long MILLIS_PER_CHAR = 60;

        private final Handler mEngine = new Handler(Looper.getMainLooper());
        private long mSpeakingUntil;

        @Implementation
        @Override
        protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
            int result = super.speak(text, queueMode, params, null);
            if (result == TextToSpeech.SUCCESS) {
                mSpeakingUntil = Math.max(mSpeakingUntil, SystemClock.uptimeMillis()) + text.length() * MILLIS_PER_CHAR;
                mEngine.postAtTime(() -> {
                    UtteranceProgressListener listener = getUtteranceProgressListener();
                    if (listener != null) listener.onDone(utteranceId);
                }, this, mSpeakingUntil);
            }
            return result;
        }

        @Implementation
        protected boolean isSpeaking() {
            return SystemClock.uptimeMillis() < mSpeakingUntil;
        }

        @Implementation
        @Override
        protected int stop() {
            mEngine.removeCallbacksAndMessages(this);
            mSpeakingUntil = 0;
            return super.stop();
        }
    }
}
