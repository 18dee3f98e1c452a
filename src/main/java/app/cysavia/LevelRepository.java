package app.cysavia;

import android.util.SparseArray;

/**
 * The episodes, keyed by their index, which is also their id.
 */
final class LevelRepository {
    static final SparseArray<Episode> episodes = new SparseArray<>();

    static {
        episodes.put(0, new Episode(0, R.string.episode_garden, 50, "episode0.levels", R.string.leaderboard_garden));
        episodes.put(1, new Episode(1, R.string.episode_sea, 50, "episode1.levels", R.string.leaderboard_sea));
    }
}
