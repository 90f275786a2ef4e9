package com.google.android.gms.games;

import android.net.Uri;

/**
 * Stand-in for Play Games' Player: the signed-in player (PlayGamesStandIn's account, with the
 * images the run set).
 */
public interface Player {

    String getPlayerId();

    String getDisplayName();

    /** Null when the player has no icon image. */
    Uri getIconImageUri();

    /** Null when the player has no hi-res image. */
    Uri getHiResImageUri();
}
