/*
 * One self-served full-screen ad. The expected order is to set both delegates, call loadContent,
 * and call showContent once canShowContent is true. Load outcomes go to LoadDelegate and the
 * closing goes to ShowDelegate.
 */
package games.my.mrgs.advertising;

/**
 * A full-screen ad of the SDK's own campaigns (video, image or playable). loadContent asks the
 * SDK's server for a campaign and downloads its files; once the load delegate is told the ad is
 * loaded, showContent shows it over the current activity and the show delegate is told when it
 * is closed. The delegates are called on the main thread.
 */
public interface MRGSAdvert {

    interface LoadDelegate {

        /**
         * A campaign and all its files are ready; canShowContent is now true.
         */
        void onAdvertisingLoaded();

        /**
         * The server had no campaign for this ad, or it or its files could not be loaded.
         */
        void onAdvertisingLoadingError();
    }

    interface ShowDelegate {

        /**
         * The ad was closed, or could not be shown.
         *
         * @param isSuccess true when the ad was shown to its end: not skipped, not interrupted,
         *                  and it could be shown at all
         */
        void onAdvertisingFinished(boolean isSuccess);
    }

    /**
     * Set this before loadContent, because an already-loaded ad reports to the load delegate at
     * once.
     */
    void setLoadDelegate(LoadDelegate delegate);

    /**
     * Set this before showContent, because showing without a campaign reports its failure through
     * this delegate.
     */
    void setShowDelegate(ShowDelegate delegate);

    /**
     * Loads a campaign, unless one is already loaded (then the load delegate is told at once) or
     * a load is running.
     */
    void loadContent();

    /**
     * True when a loaded campaign has all its files on disk and is not being shown.
     */
    boolean canShowContent();

    /**
     * Shows the loaded campaign over the current activity. Without one, the show delegate is told
     * the ad finished without success.
     */
    void showContent();
}
