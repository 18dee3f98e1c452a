package app.cysavia;

import android.app.Activity;
import android.database.DatabaseUtils;

/**
 * Posts the player's progress: the total of best scores over all episodes, tagged with the
 * progress text, to the all-episodes leaderboard.
 */
final class ScoreBoardPoster {
    static void post(Activity activity, GameApiClient client, ScoreDatabase database, String progress) {
        long total = DatabaseUtils.longForQuery(database.db, "SELECT SUM(highscore) FROM EpisodeLevelScores", null);
        GamesFacade.leaderboards.submit(client, activity.getString(R.string.leaderboard_all_episodes), total, progress);
    }
}
