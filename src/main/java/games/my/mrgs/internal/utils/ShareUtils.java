/*
 * Supports sharing in two ways: it checks whether share options hold anything, and it finds a
 * FileProvider authority in the app's own manifest. Handing files to other apps as content URIs
 * requires such an authority.
 */
package games.my.mrgs.internal.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSShareOptions;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * Helpers for MRGSApplication#share.
 */
public final class ShareUtils {

    private ShareUtils() {
    }

    /**
     * True when the options carry neither text nor files.
     */
    public static boolean isShareConfigEmpty(MRGSShareOptions options) {
        // Options with text but no files, or with files but no text, do not count as empty.
        return MRGSStringUtils.isEmpty(options.getText()) && options.getFiles().isEmpty();
    }

    /**
     * The authority of the first FileProvider (or subclass) the app's manifest declares, or null
     * when there is none.
     */
    @Nullable
    public static String getFileProviderAuthority(Context context) {
        try {
            // Without the GET_PROVIDERS flag, info.providers is left null.
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
            if (info.providers == null) {
                return null;
            }
            for (ProviderInfo provider : info.providers) {
                // Providers are tried in the order the package manager lists them. The first whose
                // class is FileProvider or extends it wins, even when the app declares several.
                if (provider.authority != null && isFileProvider(provider.name)) {
                    // A provider may declare several authorities separated by ';'.
                    return provider.authority.split(";")[0];
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            MRGSLog.error("ShareUtils couldn't read the app's providers", e);
        }
        return null;
    }

    private static boolean isFileProvider(String className) {
        try {
            // Loading the class can fail when it is absent or can't link. That provider is then
            // skipped instead of ending the search.
            return FileProvider.class.isAssignableFrom(Class.forName(className));
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
