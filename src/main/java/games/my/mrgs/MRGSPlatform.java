/*
 * Fixed list of store targets, carried by MRGServiceParams.
 */
package games.my.mrgs;

/**
 * The store platform the application is built for; it picks billing, identifier and push
 * implementations.
 */
public enum MRGSPlatform {
    ANDROID,
    AMAZON,
    FACEBOOK_CLOUD,
    HUAWEI,
    ONESTORE,
    SAMSUNG
}
