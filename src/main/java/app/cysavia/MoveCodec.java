package app.cysavia;

/**
 * Writes a column or row as one letter, 'a' for 0, so two characters make a move.
 */
final class MoveCodec {
    static char encode(int value) {
        return (char) ('a' + value);
    }

    static int decode(String text, int index) {
        return text.charAt(index) - 'a';
    }
}
