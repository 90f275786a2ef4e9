/*
 * Immutable value that names a widget page by its path. The only factory, makeCategoryPath,
 * normalizes its input, so the path is either empty or the category prefix followed by a trimmed
 * name.
 */
package games.my.mrgs.support;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A page of the support widget, named by its path inside the widget: the main page has an empty
 * path, a category page "category/{category}".
 */
public final class MRGSMyGamesSupportWidgetPage {

    private static final String CATEGORY_PREFIX = "category/";

    @NonNull
    private final String path;

    private MRGSMyGamesSupportWidgetPage(@NonNull String path) {
        this.path = path;
    }

    /**
     * The page of one category; a null or empty category gives the main page.
     */
    @NonNull
    public static MRGSMyGamesSupportWidgetPage makeCategoryPath(@Nullable String category) {
        // Trimming first means a blank category such as "  " also gives the main page, while " faq
        // " gives "category/faq".
        final String name = category == null ? "" : category.trim();
        return new MRGSMyGamesSupportWidgetPage(name.isEmpty() ? "" : CATEGORY_PREFIX + name);
    }

    /**
     * The path inside the widget; empty for the main page.
     */
    @NonNull
    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return "MRGSMyGamesSupportWidgetPage{path='" + path + "'}";
    }
}
