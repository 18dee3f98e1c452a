/*
 * Stand-in for the online games service's leaderboards and achievements, which no registry here
 * serves. It keeps the unlocked achievements and the best score per leaderboard in memory, and its
 * screens are intents that carry what was submitted.
 */
package app.cysavia;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

final class GamesFacade {
    static final String ACTION_ACHIEVEMENTS = "app.cysavia.games.ACHIEVEMENTS";
    static final String ACTION_LEADERBOARD = "app.cysavia.games.LEADERBOARD";
    static final LinkedHashSet<String> unlockedAchievements = new LinkedHashSet<>();
    static final Leaderboards leaderboards = new Leaderboards();

    static GamesClient getGamesClient(GameApiClient client) {
        return new GamesClient();
    }

    static final class GamesClient {
        Intent getAchievementsIntent() {
            return new Intent(ACTION_ACHIEVEMENTS).putStringArrayListExtra("unlocked", new ArrayList<>(unlockedAchievements));
        }

        Intent getLeaderboardIntent(String leaderboardId) {
            return new Intent(ACTION_LEADERBOARD).putExtra("leaderboardId", leaderboardId)
                    .putExtra("score", leaderboards.bestScores.get(leaderboardId));
        }
    }

    static final class Leaderboards {
        final HashMap<String, Long> bestScores = new HashMap<>();
        final HashMap<String, String> tags = new HashMap<>();

        void submit(GameApiClient client, String leaderboardId, long score) {
            submit(client, leaderboardId, score, null);
        }

        /** Keeps the score, and its tag, when it beats the best one. */
        void submit(GameApiClient client, String leaderboardId, long score, String tag) {
            Long best = bestScores.get(leaderboardId);
            if (best == null || score > best) {
                bestScores.put(leaderboardId, score);
                tags.put(leaderboardId, tag);
            }
        }
    }
}
