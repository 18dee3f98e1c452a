package app.cysavia;

/**
 * A tap on the board: first is the column, second the row, both 0-based.
 */
final class Move {
    final int first;
    final int second;

    Move(int first, int second) {
        this.first = first;
        this.second = second;
    }
}
