/*
 * Holds one episode's totals as ScoreDatabase.readEpisodeSummaries reads them from the columns
 * episodeId, scoreSum, starsSum and completedLevels.
 */
package app.cysavia;

/**
 * Totals of one episode's best scores.
 */
final class EpisodeScoreSummary {
    final int episodeId;
    final int scoreSum;
    final int starsSum;
    final int completedLevels;

    EpisodeScoreSummary(int episodeId, int scoreSum, int starsSum, int completedLevels) {
        this.episodeId = episodeId;
        this.scoreSum = scoreSum;
        this.starsSum = starsSum;
        this.completedLevels = completedLevels;
    }
}
