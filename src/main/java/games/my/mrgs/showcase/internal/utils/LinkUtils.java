/*
 * Checks whether a whole string matches Android's web URL pattern.
 */
package games.my.mrgs.showcase.internal.utils;

import android.util.Patterns;

public class LinkUtils {
    public static boolean validateLink(String link) {
        return Patterns.WEB_URL.matcher(link).matches();
    }
}
