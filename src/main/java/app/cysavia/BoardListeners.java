package app.cysavia;

/**
 * What the board reports to its screen.
 */
final class BoardListeners {
    interface ScoreListener {
        void onScoreUpdate(int score);
    }

    interface GameOverListener {
        /** animate is false when auto-play ended the level. */
        void onGameOver(int score, boolean animate);
    }
}
