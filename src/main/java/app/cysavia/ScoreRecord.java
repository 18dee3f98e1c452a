package app.cysavia;

/**
 * The best score and stars of one level.
 */
final class ScoreRecord {
    final int episode;
    final int level;
    final int score;
    final int stars;

    ScoreRecord(int episode, int level, int score, int stars) {
        this.episode = episode;
        this.level = level;
        this.score = score;
        this.stars = stars;
    }
}
