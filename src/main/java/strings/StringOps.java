/*
 * Trims and blank-tests text by walking inward from both ends past any char that
 * Character.isWhitespace or Character.isSpaceChar accepts, so no-break spaces count too; isBlank
 * is true when trimming leaves nothing, including for empty text.
 */
package strings;

/**
 * Whitespace handling for user input: a space is any whitespace or space character.
 */
public final class StringOps {

    private StringOps() {
    }

    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && isSpace(text.charAt(start))) {
            start++;
        }
        while (end > start && isSpace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }

    public static boolean isBlank(CharSequence text) {
        return trim(text).length() == 0;
    }

    private static boolean isSpace(char c) {
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }
}
