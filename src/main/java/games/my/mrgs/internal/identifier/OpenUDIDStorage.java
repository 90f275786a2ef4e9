package games.my.mrgs.internal.identifier;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;

/**
 * Keeps the resolved OpenUDID in the SDK's user defaults, so it survives restarts.
 */
class OpenUDIDStorage {

    private static final String OPEN_UDID_KEY = "MRGSOpenUDID";

    @Nullable
    String getOpenUDID() {
        return MRGS.getUserDefaults(OPEN_UDID_KEY, null);
    }

    void setOpenUDID(@NonNull String openUDID) {
        MRGS.setUserDefaults(OPEN_UDID_KEY, openUDID);
    }
}
