package games.my.mrgs.analytics.internal

/**
 * value is the exact string persisted by Storage; renaming it breaks reading older caches.
 */
enum class TCFType(val value: String) {

    //region Types
    /**
     * Automatic mode.
     */
    AUTOMATIC("automatic"),

    /**
     * Manual Mode.
     */
    MANUAL("manual")
    //endregion
}
