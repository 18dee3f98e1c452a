/*
 * Renders a BubbleGame grid into square cells and feeds taps into it. The view owns the game, and
 * each listener set here is stored on the game, which calls it from play. A main-looper handler
 * runs a step every 300 ms between onResume and onPause. While autoPlay is on, each step plays one
 * queued move, or the largest group once the queue is empty. Only cells and score survive
 * recreation, and the restore reports the score so the screen's label matches.
 */
package app.cysavia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws the game's bubbles and turns taps into moves. While resumed it plays background music
 * when sound is on, and a step timer plays one move a step while the game's autoPlay is set.
 */
public class BubbleBoardView extends View {
    /**
     * One colour for each game colour index 0 to 4, the values setLevel reads from the digits '0'
     * to '4'; EMPTY cells are skipped before this lookup.
     */
    private static final int[] COLOURS = { 0xFFE53935, 0xFF1E88E5, 0xFF43A047, 0xFFFDD835, 0xFF8E24AA };
    private static final long STEP_MILLIS = 300;

    final BubbleGame game = new BubbleGame();
    MediaPlayer mediaPlayer;
    boolean colorBlindMode;
    boolean hintsEnabled;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            // When isOver is false, two touching bubbles share a colour, so largestGroup can't be
            // null here; a queued move on a lone bubble does nothing, since play returns false.
            if (game.autoPlay && !game.isOver()) {
                Move move = game.autoPlayMoves.isEmpty() ? game.largestGroup() : game.autoPlayMoves.remove(0);
                game.play(move.first, move.second);
                invalidate();
            }
            // Reposts itself even when idle, so auto-play switched on later is picked up within
            // one step; only onPause breaks the chain.
            handler.postDelayed(this, STEP_MILLIS);
        }
    };

    /**
     * Records each popped group as a move of the level screen and plays the tap sound.
     */
    static final class PoppedListener {
        private final LevelActivity activity;

        PoppedListener(LevelActivity activity) {
            this.activity = activity;
        }

        /**
         * Called by play after the pop and before the score report, with the tapped cell rather
         * than every cell of the group.
         */
        void onPopped(int first, int second) {
            LevelActivity.getMoves(activity).add(new Move(first, second));
            LevelActivity.playSound(activity, LevelActivity.getTapSoundId(activity));
        }
    }

    public BubbleBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    void setOnBubblePoppedListener(PoppedListener listener) {
        game.poppedListener = listener;
    }

    void setOnScoreUpdateListener(BoardListeners.ScoreListener listener) {
        game.scoreListener = listener;
    }

    void setOnGameOverListener(BoardListeners.GameOverListener listener) {
        game.gameOverListener = listener;
    }

    /** Queues moves for the step timer and starts auto-play. */
    void setAutoPlay(ArrayList<Move> moves) {
        // Appends rather than replaces, so moves already queued play first.
        game.autoPlayMoves.addAll(moves);
        game.autoPlay = true;
    }

    void setColorBlindMode(boolean colorBlindMode) {
        this.colorBlindMode = colorBlindMode;
        invalidate();
    }

    void setHintsEnabled(boolean hintsEnabled) {
        this.hintsEnabled = hintsEnabled;
        invalidate();
    }

    void onResume() {
        handler.postDelayed(step, STEP_MILLIS);
        if (GameSettings.instance.soundEnabled) {
            if (mediaPlayer == null) {
                // create returns null when the media can't be set up; once made, the player is
                // kept across pauses and resumed, not recreated.
                mediaPlayer = MediaPlayer.create(getContext(), R.raw.music);
            }
            if (mediaPlayer != null) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        }
    }

    void onPause() {
        handler.removeCallbacks(step);
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    /**
     * Square cells sized to fit both ways: a 720 by 1280 view gives min(60, 64) = 60 pixels,
     * leaving 80 unused pixels below the grid.
     */
    private float cellSize() {
        return Math.min(getWidth() / (float) BubbleGame.COLUMNS, getHeight() / (float) BubbleGame.ROWS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = cellSize();
        // Marks the largest group's cells so they draw with radius 0.48 of a cell instead of 0.4;
        // with hints off the array stays all false.
        boolean[][] hint = new boolean[BubbleGame.COLUMNS][BubbleGame.ROWS];
        Move largest = hintsEnabled ? game.largestGroup() : null;
        if (largest != null) {
            game.group(largest.first, largest.second, hint);
        }
        // Half a cell tall: with 60-pixel cells the digit is 30 pixels, and its baseline sits 10
        // pixels below the centre so it looks centred.
        paint.setTextSize(size / 2);
        for (int column = 0; column < BubbleGame.COLUMNS; column++) {
            for (int row = 0; row < BubbleGame.ROWS; row++) {
                int colour = game.cells[column][row];
                if (colour == BubbleGame.EMPTY) {
                    continue;
                }
                float x = (column + 0.5f) * size;
                float y = (row + 0.5f) * size;
                paint.setColor(COLOURS[colour]);
                canvas.drawCircle(x, y, size * (hint[column][row] ? 0.48f : 0.4f), paint);
                if (colorBlindMode) {
                    paint.setColor(0xFF000000);
                    canvas.drawText(Integer.toString(colour), x, y + size / 6, paint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled board ignores touches and lets them pass on.
        if (!isEnabled()) {
            return false;
        }
        // Only ACTION_UP plays, but returning true for the down event too keeps the rest of the
        // gesture coming here. With 60-pixel cells, a lift at (130, 1190) plays column 2, row 19;
        // a point past the grid gives an out-of-range cell, which play treats as empty.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float size = cellSize();
            game.play((int) (event.getX() / size), (int) (event.getY() / size));
            invalidate();
        }
        return true;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        // Column-major order: cell (column, row) goes to index column * 20 + row, so column 2, row
        // 5 lands at 45.
        int[] cells = new int[BubbleGame.COLUMNS * BubbleGame.ROWS];
        for (int column = 0; column < BubbleGame.COLUMNS; column++) {
            System.arraycopy(game.cells[column], 0, cells, column * BubbleGame.ROWS, BubbleGame.ROWS);
        }
        state.putIntArray("cells", cells);
        state.putInt("score", game.score);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable saved) {
        Bundle state = (Bundle) saved;
        super.onRestoreInstanceState(state.getParcelable("super"));
        int[] cells = state.getIntArray("cells");
        for (int column = 0; column < BubbleGame.COLUMNS; column++) {
            System.arraycopy(cells, column * BubbleGame.ROWS, game.cells[column], 0, BubbleGame.ROWS);
        }
        // Reports the restored score so listeners see it; autoPlay and the move queue are not part
        // of the saved state.
        game.score = state.getInt("score");
        game.reportScore();
    }
}
