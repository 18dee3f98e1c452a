/*
 * Stand-in for the online analytics service, which no registry here serves: it writes each event
 * and its parameters to the Android log.
 */
package app.cysavia;

import android.os.Bundle;
import android.util.Log;

final class Analytics {
    final Events events = new Events();

    static final class Events {
        void logEvent(String name, Bundle parameters) {
            StringBuilder text = new StringBuilder(name);
            for (String key : parameters.keySet()) {
                text.append(' ').append(key).append('=').append(parameters.get(key));
            }
            Log.i("Analytics", text.toString());
        }
    }
}
