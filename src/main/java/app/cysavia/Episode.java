package app.cysavia;

/**
 * One episode: its id, name, level count, gzip level asset and leaderboard.
 */
final class Episode {
    final int id;
    final int nameRes;
    final int levelCount;
    final String levelsAsset;
    final int leaderboardIdRes;

    Episode(int id, int nameRes, int levelCount, String levelsAsset, int leaderboardIdRes) {
        this.id = id;
        this.nameRes = nameRes;
        this.levelCount = levelCount;
        this.levelsAsset = levelsAsset;
        this.leaderboardIdRes = leaderboardIdRes;
    }
}
