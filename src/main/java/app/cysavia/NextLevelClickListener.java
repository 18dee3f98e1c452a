package app.cysavia;

import android.view.View;

/**
 * Advances to the next level, clamped to the episode's last level. A click on the last level
 * reloads that same level.
 */
final class NextLevelClickListener implements View.OnClickListener {
    private LevelActivity activity;

    NextLevelClickListener(LevelActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.resultView.setVisibility(View.GONE);
        activity.nextButton.setEnabled(true);
        activity.board.setEnabled(true);
        activity.levelIndex++;

        int episodeIndex = activity.getIntent().getExtras().getInt(IntentExtras.EXTRA_EPISODE);
        Episode episode = LevelRepository.episodes.get(episodeIndex);
        if (activity.levelIndex >= episode.levelCount) {
            activity.levelIndex = episode.levelCount - 1;
        }

        activity.loadLevel();
        activity.resetLevel();
    }
}
