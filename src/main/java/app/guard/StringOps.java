/*
 * Text helpers used by IntegrityChecker, SafeWebViewClient and MainActivity. Whitespace is what
 * Character.isWhitespace says it is.
 */
package app.guard;

public final class StringOps {

    private StringOps() {}

    /** True when the text is empty or holds only whitespace. */
    public static boolean isBlank(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) return false;
        }
        return true;
    }

    /** The text without leading and trailing whitespace. */
    public static CharSequence trim(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) start++;
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
        return text.subSequence(start, end);
    }

    /** The text without the prefix when it starts with it, else the text itself. */
    public static String removePrefix(String text, String prefix) {
        return text.startsWith(prefix) ? text.substring(prefix.length()) : text;
    }

    /** The first index at or after startIndex where other stands in text, or -1. */
    public static int indexOf(CharSequence text, String other, boolean ignoreCase, int startIndex) {
        String s = text.toString();
        for (int i = Math.max(startIndex, 0); i <= s.length() - other.length(); i++) {
            if (s.regionMatches(ignoreCase, i, other, 0, other.length())) return i;
        }
        return -1;
    }
}
