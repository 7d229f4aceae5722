/*
 * Stand-in for Flurry analytics (com.flurry.android:analytics): the served versions lack init(Context, String).
 * It holds only the three members ASI Mobile calls, and logs what it is given (tag "FlurryAgent").
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void init(Context context, String apiKey) {
        Log.i(TAG, "init " + apiKey);
    }

    public static void setVersionName(String versionName) {
        Log.i(TAG, "version " + versionName);
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, "event " + eventId);
    }
}
