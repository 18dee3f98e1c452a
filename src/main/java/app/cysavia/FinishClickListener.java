/*
 * Click handler that closes the level screen it was built with by finishing that activity.
 */
package app.cysavia;

import android.view.View;

final class FinishClickListener implements View.OnClickListener {
    private LevelActivity activity;

    FinishClickListener(LevelActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.finish();
    }
}
