/*
 * Holds one URL, parsed once in the constructor, and opens it in a browser custom tab, either as a
 * plain launch or as an activity started for a result under a request code chosen by the caller.
 */
package games.my.mrgs.authentication.internal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;

public class CustomTab
{
    private final Uri uri;

    public CustomTab(String url) {
        uri = Uri.parse(url);
    }

    public void openCustomTab(Activity activity) {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .build();

        // FLAG_ACTIVITY_NO_HISTORY keeps the tab off the back stack once the user leaves it.
        customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        customTabsIntent.launchUrl(activity, uri);
    }

    public void openCustomTabForResult(Activity activity, int requestCode) {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder()
                .build();

        // launchUrl is not used on this path, so the URI has to be put on the intent by hand
        // before it is started for a result.
        customTabsIntent.intent.setData(uri);

        ActivityCompat.startActivityForResult(activity,
                customTabsIntent.intent,
                requestCode,
                customTabsIntent.startAnimationBundle);
    }
}
