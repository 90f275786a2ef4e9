/*
 * No-op MRGSIronSource used as the wrapper's base until replaced.
 */
package games.my.mrgs.ironsource.internal;

import games.my.mrgs.ironsource.MRGSIronSource;

final class IronSourceFake extends MRGSIronSource {
}
