/*
 * Click handler for the result overlay's game-controller button: it requires the games client to
 * exist, starts sign-in when that client is not connected, and otherwise opens the episode
 * leaderboard.
 */
package app.cysavia;

import android.view.View;

final class LeaderboardClickListener implements View.OnClickListener {
    private LevelActivity activity;

    LeaderboardClickListener(LevelActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        if (activity.gameApiHolder.client == null) {
            throw new IllegalStateException("No GoogleApiClient. Did you call setup()?");
        }
        if (!activity.gameApiHolder.client.isConnected()) {
            activity.signIn();
        } else {
            activity.showLeaderboard();
        }
    }
}
