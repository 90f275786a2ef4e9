/*
 * Mutable holder for the widget's start page. It is created only through newInstance and read by
 * the support implementation when it builds the widget URL.
 */
package games.my.mrgs.support;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * What the support widget opens with. Without a page it opens on its main page.
 */
public final class MRGSMyGamesSupportWidgetConfig {

    @Nullable
    private MRGSMyGamesSupportWidgetPage page;

    /**
     * Private, so instances come from newInstance; the page starts as null, which means the main
     * page.
     */
    private MRGSMyGamesSupportWidgetConfig() {
    }

    @NonNull
    public static MRGSMyGamesSupportWidgetConfig newInstance() {
        return new MRGSMyGamesSupportWidgetConfig();
    }

    /**
     * The page the widget opens on; null for the main page.
     */
    public void setPage(@Nullable MRGSMyGamesSupportWidgetPage page) {
        this.page = page;
    }

    @Nullable
    public MRGSMyGamesSupportWidgetPage getPage() {
        return page;
    }
}
