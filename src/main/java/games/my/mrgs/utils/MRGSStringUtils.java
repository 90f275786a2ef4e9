/*
 * Null-tolerant emptiness checks and a join that uses String.valueOf-style output for each item.
 */
package games.my.mrgs.utils;

/**
 * String checks that treat null like an empty string.
 */
public final class MRGSStringUtils {

    private MRGSStringUtils() {
    }

    public static boolean isEmpty(CharSequence string) {
        return string == null || string.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence string) {
        return !isEmpty(string);
    }

    /**
     * Joins the string forms of the items, putting the separator between each two.
     */
    public static String join(Iterable<?> items, String separator) {
        StringBuilder result = new StringBuilder();
        for (Object item : items) {
            // The separator depends on what has been written so far, not on the item's position.
            // For example, ["", "a"] joined with "," gives "a", while a null item adds "null".
            if (result.length() > 0) {
                result.append(separator);
            }
            result.append(item);
        }
        return result.toString();
    }
}
