/*
 * Unit-tests BubbleGame's pops, falling bubbles, column closing, scoring and game-over reports
 * without Android. Each game records every game over as its score and animate flag.
 */
package app.cysavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class BubbleGameTest {
    private final ArrayList<String> gameOvers = new ArrayList<>();

    /** A game whose bottom rows are given, 12 characters each, a space an empty cell. */
    private BubbleGame game(String... bottomRows) {
        StringBuilder layout = new StringBuilder();
        for (int row = bottomRows.length; row < BubbleGame.ROWS; row++) {
            layout.append("            ");
        }
        // Spaces aren't digits 0 to 4, so setLevel makes them EMPTY; the five trailing spaces lie
        // past the 240 characters it reads.
        layout.append(String.join("", bottomRows)).append("     ");
        BubbleGame game = new BubbleGame();
        game.gameOverListener = (score, animate) -> gameOvers.add(score + " " + animate);
        game.setLevel(false, layout.toString());
        return game;
    }

    @Test
    public void popDropsBubblesAndClosesEmptyColumns() {
        // The 0s at (1,19), (2,19), (0,18) and (1,18) form a group of 4 worth 12. Column 0 then
        // keeps its 1 over its 2, columns 1 and 2 empty, and column 3 shifts to column 1. The
        // three 1s then join across (0,18) and (1,18) for 6 more, leaving a lone 2 and 3, so the
        // game ends at 18.
        BubbleGame game = game(
                "1  1        ",
                "00 1        ",
                "2003        ");
        assertFalse(game.play(0, 19));
        assertFalse(game.play(0, 10));
        assertFalse(game.play(12, 19));
        assertEquals(0, game.score);

        assertTrue(game.play(1, 19));
        assertEquals(12, game.score);
        assertEquals(1, game.cells[0][18]);
        assertEquals(2, game.cells[0][19]);
        assertEquals(BubbleGame.EMPTY, game.cells[0][17]);
        assertEquals(1, game.cells[1][17]);
        assertEquals(3, game.cells[1][19]);
        assertEquals(BubbleGame.EMPTY, game.cells[2][19]);
        assertTrue(gameOvers.isEmpty());

        assertTrue(game.play(1, 17));
        assertEquals(18, game.score);
        assertEquals(3, game.cells[1][19]);
        assertEquals("[18 true]", gameOvers.toString());
    }

    @Test
    public void autoPlayEndsWithoutAnimation() {
        // Two joined 1s score 2 and clear the board, which ends the game.
        BubbleGame game = game("11          ");
        game.autoPlay = true;
        game.play(0, 19);
        assertFalse(game.autoPlay);
        assertEquals("[2 false]", gameOvers.toString());
    }
}
