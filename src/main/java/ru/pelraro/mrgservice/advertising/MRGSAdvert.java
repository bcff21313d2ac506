package ru.pelraro.mrgservice.advertising;

/**
 * Loads and shows one advertising item, either a campaign or a slider. Call loadContent first,
 * wait for LoadDelegate, then check canShowContent before showing.
 */
public interface MRGSAdvert {
    interface LoadDelegate {
        /**
         * This method will be called when content is ready to show
         */
        void onAdvertisingLoaded();
        /**
         * If an error occured during the loading this method will be called
         */
        void onAdvertisingLoadingError();
    }

    interface ShowDelegate {
        /**
         *  Method called when advertising campaign or slider is finished showing
         * @param skipped if campaign was turned off by user, skipped is true
         */
        void onAdvertisingFinished(boolean skipped);
    }

    /**
     * Bit flag tested with a bitwise AND. Flags 1 show in fullscreen, while 0 leaves the SDK
     * default.
     */
    public final int SHOW_FULLSCREEN = 1;
    /**
     *  Basic delegate for load callbacks
     * @param loadDelegate
     */
    void setLoadDelegate(final MRGSAdvert.LoadDelegate loadDelegate);
    /**
     *  Basic delegate for show callbacks
     * @param showDelegate
     */
    void setShowDelegate(final MRGSAdvert.ShowDelegate showDelegate);
    /**
     *  This method invokes loading of content from server and returns immidiately.
     *  LoadDelegate would be called then loading finished and content ready for showing
     */
    void loadContent();
    /**
     *   Method checks if content is actually loaded and ready for showing
     * @return true is content is ready for show
     */
    boolean canShowContent();
    /**
     *  Method showing advert content with SHOW_FULLSCREEN flag preset from SDK
     */
    void showContent();
    /**
     * @param flags playground for showing flags. Flags avaialble:
     *              SHOW_FULLSCREEN - showing advert content in fullscreen or default from SDK
     */
    void showContent(int flags);

}
