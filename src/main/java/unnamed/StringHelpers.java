/*
 * isBlank throws on null text, since trim is called on it.
 */
package unnamed;

public final class StringHelpers {
    public static boolean isBlank(String text) {
        return text.trim().isEmpty();
    }

    /**
     * The last count characters, or the whole text when it is shorter.
     */
    public static String takeLast(String text, int count) {
        // takeLast("abcdef", 4) gives "cdef"; with count 10 the start is max(0, -4) = 0, so the
        // whole text comes back.
        return text.substring(Math.max(0, text.length() - count));
    }
}
