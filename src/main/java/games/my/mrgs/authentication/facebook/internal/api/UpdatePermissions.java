/*
 * Reads the token user's permission list through GET me/permissions. It reduces the list to the
 * names with status "granted" and hands them to the callback on the UI thread.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the permissions of the token's user: GET me/permissions, answering
 * {"data":[{"permission":"public_profile","status":"granted"}, ...]}.
 */
public final class UpdatePermissions extends GraphRequest {

    /**
     * Results of execute. Both methods are called on the UI thread.
     */
    public interface PermissionsCallback {

        void onSuccess(@NonNull List<String> grantedPermissions);

        void onError(@NonNull MRGSError error);
    }

    /**
     * Matched exactly, so a status such as "declined" or "expired" leaves the permission out.
     */
    private static final String STATUS_GRANTED = "granted";

    public UpdatePermissions(@NonNull Token token) {
        super(token, "me");
        addPath("permissions");
    }

    /**
     * Only granted permissions are kept; declined and expired ones are left out. Both outcomes
     * arrive on the UI thread.
     */
    public void execute(@NonNull final PermissionsCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap data) {
                final List<String> granted = parseGranted(data);
                MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(granted));
            }

            @Override
            public void onError(MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
            }
        }, MRGSRestClient.RequestMethod.GET);
    }

    @NonNull
    private static List<String> parseGranted(MRGSMap data) {
        // The list stays empty when "data" is missing or not a list.
        final List<String> granted = new ArrayList<>();
        final Object list = data.get("data");
        if (list instanceof MRGSList) {
            for (Object item : (MRGSList) list) {
                // Entries that are not maps are skipped, as are entries without a string
                // permission.
                if (item instanceof MRGSMap) {
                    final Object permission = ((MRGSMap) item).get("permission");
                    final Object status = ((MRGSMap) item).get("status");
                    // The order of the answer is kept and repeats are dropped. Example: [email
                    // granted, user_friends declined, email granted] gives [email].
                    if (permission instanceof String && STATUS_GRANTED.equals(status)
                            && !granted.contains(permission)) {
                        granted.add((String) permission);
                    }
                }
            }
        }
        return granted;
    }
}
