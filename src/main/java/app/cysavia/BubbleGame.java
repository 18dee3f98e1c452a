package app.cysavia;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rules behind the board: 12 columns of 20 bubbles in five colours. A tap on a group of two or
 * more joined bubbles of one colour pops it for n * (n - 1) points; the bubbles above fall and an
 * emptied column closes up to the left. The level is over when no such group is left.
 */
final class BubbleGame {
    static final int COLUMNS = 12;
    static final int ROWS = 20;
    static final int EMPTY = -1;

    /** Colour of each cell by column and row, row 0 at the top. */
    final int[][] cells = new int[COLUMNS][ROWS];
    int score;
    /** While set, the board plays the queued moves, then the largest group, until the level ends. */
    public boolean autoPlay;
    final ArrayList<Move> autoPlayMoves = new ArrayList<>();
    BubbleBoardView.PoppedListener poppedListener;
    BoardListeners.ScoreListener scoreListener;
    BoardListeners.GameOverListener gameOverListener;

    BubbleGame() {
        reset();
    }

    /** Empties the board and stops any auto-play. */
    void reset() {
        for (int[] column : cells) {
            Arrays.fill(column, EMPTY);
        }
        autoPlay = false;
        autoPlayMoves.clear();
    }

    /** Loads a layout of 12 digits a row, row by row from the top, and reports score 0. */
    void setLevel(boolean newGame, String layout) {
        reset();
        for (int row = 0; row < ROWS; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                char c = layout.charAt(row * COLUMNS + column);
                cells[column][row] = c >= '0' && c <= '4' ? c - '0' : EMPTY;
            }
        }
        score = 0;
        reportScore();
    }

    void reportScore() {
        if (scoreListener != null) {
            scoreListener.onScoreUpdate(score);
        }
    }

    private int colourAt(int column, int row) {
        return column >= 0 && column < COLUMNS && row >= 0 && row < ROWS ? cells[column][row] : EMPTY;
    }

    /** Marks the group at column and row in a column-by-row array and returns its size. */
    int group(int column, int row, boolean[][] marked) {
        return group(column, row, colourAt(column, row), marked);
    }

    private int group(int column, int row, int colour, boolean[][] marked) {
        if (colour == EMPTY || colourAt(column, row) != colour || marked[column][row]) {
            return 0;
        }
        marked[column][row] = true;
        return 1 + group(column - 1, row, colour, marked) + group(column + 1, row, colour, marked)
                + group(column, row - 1, colour, marked) + group(column, row + 1, colour, marked);
    }

    /** A cell of the first largest group of two or more, or null when the level is over. */
    Move largestGroup() {
        Move best = null;
        int bestSize = 1;
        boolean[][] marked = new boolean[COLUMNS][ROWS];
        for (int column = 0; column < COLUMNS; column++) {
            for (int row = 0; row < ROWS; row++) {
                int size = group(column, row, marked);
                if (size > bestSize) {
                    best = new Move(column, row);
                    bestSize = size;
                }
            }
        }
        return best;
    }

    boolean isOver() {
        for (int column = 0; column < COLUMNS; column++) {
            for (int row = 0; row < ROWS; row++) {
                int colour = cells[column][row];
                if (colour != EMPTY && (colourAt(column + 1, row) == colour || colourAt(column, row + 1) == colour)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A tap: pops the group there if it has two or more bubbles, reports the pop and the score,
     * and the game over when no group is left. Returns whether anything popped.
     */
    boolean play(int column, int row) {
        boolean[][] marked = new boolean[COLUMNS][ROWS];
        int size = group(column, row, marked);
        if (size < 2) {
            return false;
        }
        int kept = 0;
        for (int c = 0; c < COLUMNS; c++) {
            int bottom = ROWS;
            for (int r = ROWS - 1; r >= 0; r--) {
                if (!marked[c][r] && cells[c][r] != EMPTY) {
                    cells[c][--bottom] = cells[c][r];
                }
            }
            Arrays.fill(cells[c], 0, bottom, EMPTY);
            if (bottom < ROWS) {
                System.arraycopy(cells[c], 0, cells[kept++], 0, ROWS);
            }
        }
        for (int c = kept; c < COLUMNS; c++) {
            Arrays.fill(cells[c], EMPTY);
        }
        score += size * (size - 1);
        if (poppedListener != null) {
            poppedListener.onPopped(column, row);
        }
        reportScore();
        if (isOver() && gameOverListener != null) {
            boolean animate = !autoPlay;
            autoPlay = false;
            gameOverListener.onGameOver(score, animate);
        }
        return true;
    }
}
