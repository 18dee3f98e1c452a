package app.cysavia;

/**
 * Called when the result overlay's stars have appeared.
 */
interface StarAnimationListener {
    void onStarAnimationEnd();

    /** Plays the tap sound when the stars are in. */
    final class EndListener implements StarAnimationListener {
        private final LevelActivity activity;

        EndListener(LevelActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onStarAnimationEnd() {
            LevelActivity.playSound(activity, LevelActivity.getTapSoundId(activity));
        }
    }
}
