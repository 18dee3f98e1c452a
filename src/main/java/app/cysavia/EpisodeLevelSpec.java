/*
 * Gives the base level screen its episode lookup, by index into the shared repository, and
 * LevelActivity as the screen class.
 */
package app.cysavia;

public class EpisodeLevelSpec extends LevelActivityBase {
    @Override
    protected final Episode getEpisode(int episodeIndex) {
        return LevelRepository.episodes.get(episodeIndex);
    }

    @Override
    protected final Class<?> getActivityClass() {
        return LevelActivity.class;
    }
}
