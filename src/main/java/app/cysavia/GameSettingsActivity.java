package app.cysavia;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: sound, colour-blind mode and hints.
 */
public class GameSettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
