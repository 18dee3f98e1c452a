/*
 * Binds the overlay's children once they are inflated, and exposes setters for its texts, buttons
 * and stars. Button listeners go straight to the child views. The star end listener is kept here
 * and is called only when an animated showStars finishes.
 */
package app.cysavia;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The overlay shown when a level is over: title, score, target, stars and the buttons for the
 * next level, retry, menu and the leaderboard.
 */
public class ResultOverlayView extends LinearLayout {
    private static final long STAR_ANIMATION_MILLIS = 600;

    TextView titleText;
    TextView scoreText;
    TextView targetScoreText;
    TextView messageText;
    ViewGroup starsView;
    Button nextLevelButton;
    /**
     * Null until it is set; showStars checks for null before calling it.
     */
    private StarAnimationListener starAnimationEndListener;

    public ResultOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // The lookups need the children inflated; until this runs, every view field is null and
        // the setters that use them would throw.
        super.onFinishInflate();
        titleText = findViewById(R.id.resultTitle);
        scoreText = findViewById(R.id.resultScore);
        targetScoreText = findViewById(R.id.resultTarget);
        messageText = findViewById(R.id.resultMessage);
        starsView = findViewById(R.id.resultStars);
        nextLevelButton = findViewById(R.id.resultNext);
    }

    /** Shows the text, or hides the view when the text is null. */
    static void setTextViewOrHide(TextView view, String text) {
        view.setText(text);
        // GONE rather than INVISIBLE, so the layout closes up the space.
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    void setOnButtonNextClickListener(View.OnClickListener listener) {
        nextLevelButton.setOnClickListener(listener);
    }

    void setOnButtonRetryClickListener(View.OnClickListener listener) {
        findViewById(R.id.resultRetry).setOnClickListener(listener);
    }

    void setOnButtonMenuClickListener(View.OnClickListener listener) {
        findViewById(R.id.resultMenu).setOnClickListener(listener);
    }

    void setOnButtonGameControllerClickListener(View.OnClickListener listener) {
        findViewById(R.id.resultGameController).setOnClickListener(listener);
    }

    void setButtonGameControllerVisible(boolean visible) {
        // GONE when hidden, so the button takes no space.
        findViewById(R.id.resultGameController).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    void setOnStarAnimationEndListener(StarAnimationListener listener) {
        starAnimationEndListener = listener;
    }

    /** Shows the first stars; animated, they fade in and the end listener is called after. */
    void showStars(int stars, boolean animate) {
        // Shows the first stars children: with three children and stars = 2, children 0 and 1 show
        // and child 2 is gone; 0 hides them all.
        for (int i = 0; i < starsView.getChildCount(); i++) {
            starsView.getChildAt(i).setVisibility(i < stars ? View.VISIBLE : View.GONE);
        }
        starsView.setVisibility(View.VISIBLE);
        // Drops a fade still running from an earlier call; a cancelled animation doesn't run its
        // end action, so the listener fires once for each finished fade.
        starsView.animate().cancel();
        if (!animate) {
            // A cancelled fade may have left the row partly transparent, so it is reset to opaque;
            // the end listener is not called on this path.
            starsView.setAlpha(1);
            return;
        }
        // Starts fully transparent so the fade runs from 0 to 1 over 600 ms.
        starsView.setAlpha(0);
        starsView.animate().alpha(1).setDuration(STAR_ANIMATION_MILLIS).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (starAnimationEndListener != null) {
                    starAnimationEndListener.onStarAnimationEnd();
                }
            }
        });
    }
}
