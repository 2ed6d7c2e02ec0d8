// Stand-in for the Flurry analytics SDK (not served by the registry): only the members the app
// calls. It records the events in memory and sends nothing.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class FlurryAgent {
    private static final List<String> events = new ArrayList<>();
    private static int sessions;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sessions++;
    }

    public static synchronized void onEndSession(Context context) {
        sessions = Math.max(0, sessions - 1);
    }

    public static void setReportLocation(boolean reportLocation) {
    }

    public static synchronized void logEvent(String event) {
        events.add(event);
    }
}
