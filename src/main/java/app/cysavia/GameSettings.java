/*
 * Process-wide settings whose field defaults match the ones load uses for missing keys: sound and
 * hints on, colour-blind mode off.
 */
package app.cysavia;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The player's settings, read from the default shared preferences that GameSettingsActivity writes.
 */
final class GameSettings {
    static final GameSettings instance = new GameSettings();

    boolean soundEnabled = true;
    boolean colorBlindMode;
    boolean hintsEnabled = true;

    /**
     * Fields change only here, so this must run again after the settings screen writes its values.
     */
    void load(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        soundEnabled = preferences.getBoolean("sound", true);
        colorBlindMode = preferences.getBoolean("color_blind", false);
        hintsEnabled = preferences.getBoolean("hints", true);
    }
}
