package app.cysavia;

import android.view.View;

/**
 * Retry hides the overlay, re-enables input and reloads the same levelIndex from scratch.
 */
final class ReplayClickListener implements View.OnClickListener {
    private LevelActivity activity;

    ReplayClickListener(LevelActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.resultView.setVisibility(View.GONE);
        activity.nextButton.setEnabled(true);
        activity.board.setEnabled(true);
        activity.loadLevel();
        activity.resetLevel();
    }
}
