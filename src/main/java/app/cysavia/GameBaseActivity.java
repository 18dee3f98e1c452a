/*
 * Keeps the activity's games-service client in a holder that subclasses share; connectGameApi
 * swaps in a new connected client, and signIn needs that done first because the field starts null.
 */
package app.cysavia;

import android.app.Activity;

/**
 * Holds the connection to the online games service.
 */
public class GameBaseActivity extends Activity {
    static final class GameApiHolder {
        GameApiClient client;
    }

    final GameApiHolder gameApiHolder = new GameApiHolder();

    final void connectGameApi() {
        gameApiHolder.client = new GameApiClient();
        gameApiHolder.client.connect();
    }

    final void signIn() {
        gameApiHolder.client.signIn();
    }
}
