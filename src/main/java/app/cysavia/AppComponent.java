package app.cysavia;

import android.content.Context;

/**
 * The app's one component, made on first use.
 */
final class AppComponent {
    private static AppComponent instance;

    final AnalyticsHolder analyticsProvider = new AnalyticsHolder();

    static AppComponent from(Context context) {
        if (instance == null) {
            instance = new AppComponent();
        }
        return instance;
    }
}
