/*
 * Static helpers for the authentication flow: they parse redirect URIs into Bundles, URL-encode
 * and decode in UTF-8, build https URIs from string parameters, and detect whether an installed
 * browser supports custom tabs. parseResponseUri relies on parseUrlQueryString for both the query
 * and the fragment.
 */
package games.my.mrgs.authentication.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utility
{
    private static final String UTF8 = "UTF-8";
    /**
     * Matches names such as "ids[0]", a word followed by one bracketed digit; "ids[10]" does not
     * match and is stored as a plain key.
     */
    private static final Pattern arrayPattern = Pattern.compile("(\\w+)(\\[\\d\\])");

    /**
     * When the device reports this system feature, isCustomTabSupported returns false before
     * checking any browser.
     */
    private static final String GOOGLE_PLAY_GAMES_ON_PC = "com.google.android.play.feature.HPE_EXPERIENCE";

    private static final String[] CHROME_PACKAGES = {
        "com.android.chrome",
        "com.chrome.beta",
        "com.chrome.dev"
    };

    public static Bundle parseResponseUri(String url)
    {
        Uri u = Uri.parse(url);
        Bundle b = Utility.parseUrlQueryString(u.getQuery());
        b.putAll(Utility.parseUrlQueryString(u.getFragment()));
        return b;
    }

    public static Bundle parseUrlQueryString(String string)
    {
        Bundle params = new Bundle();

        if (!MRGSStringUtils.isEmpty(string)) {

            String array[] = string.split("&");
            HashMap<String, ArrayList<String>> arrayParams = new HashMap<>();

            for (String parameter : array) {
                // A parameter with more than one "=", such as "a=b=c", splits into three parts and
                // matches neither branch, so it is dropped.
                String[] keyValue = parameter.split("=");

                try {
                    if (keyValue.length == 2) {
                        String name = URLDecoder.decode(keyValue[0], UTF8);
                        String value = URLDecoder.decode(keyValue[1], UTF8);

                        Matcher matcher = arrayPattern.matcher(name);
                        // Indexed keys collect into one list per name in order of appearance, and
                        // the index itself is ignored: "ids[1]=x&ids[0]=y" gives ids ["x","y"].
                        if (matcher.matches()) {
                            String arrayName = matcher.group(1);
                            ArrayList<String> list = arrayParams.get(arrayName);
                            if (null == list) {
                                list = new ArrayList<>();
                            }
                            list.add(value);
                            arrayParams.put(arrayName, list);
                        } else {
                            params.putString(name, value);
                        }
                    } else if (keyValue.length == 1) {
                        // A key without a value is stored with an empty string; "flag=" also lands
                        // here, because split drops trailing empty strings and returns just
                        // ["flag"].
                        params.putString(URLDecoder.decode(keyValue[0], UTF8), "");
                    }
                } catch (UnsupportedEncodingException e) {
                    MRGSLog.error(e);
                }
            }

            // Lists are added after all scalar values, so a list replaces a plain key of the same
            // name.
            if (!arrayParams.isEmpty()) {
                for (Map.Entry<String, ArrayList<String>> entry : arrayParams.entrySet()) {
                    params.putStringArrayList(entry.getKey(), entry.getValue());
                }
            }
        }

        return params;
    }

    /**
     * Accepts a Long or a numeric String; a null bundle, a missing key, any other type or an
     * unparsable string all give 0, so 0 cannot be told apart from an absent value.
     */
    public static long getBundleLong(Bundle b, String key)
    {
        if (null == b) return 0;
        Object o = b.get(key);
        if (o instanceof Long) {
            return (Long)o;
        } else if (o instanceof String) {
            try {
                return Long.parseLong((String)o);
            } catch (NumberFormatException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public static String encodeUrl(String value)
    {
        try {
            // If encoding fails, the input is returned unchanged.
            return URLEncoder.encode(value, UTF8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static String decodeUrl(String value)
    {
        try {
            return URLDecoder.decode(value, UTF8);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return value;
    }

    public static Uri buildUri(String authority, String path, Bundle parameters)
    {
        Uri.Builder b = new Uri.Builder();
        b.scheme("https");
        b.authority(authority);
        b.path(path);
        if (parameters != null) {
            // Only String values become query parameters, and other types are skipped; the
            // parameter order follows the bundle's key set.
            for (String key : parameters.keySet()) {
                Object parameter = parameters.get(key);

                if (parameter instanceof String) {
                    b.appendQueryParameter(key, (String)parameter);
                }
            }
        }
        return b.build();
    }

    public static boolean isCustomTabSupported(final Context context)
    {
        MRGSLog.function();

        final PackageManager packageManager = context.getPackageManager();

        if (packageManager.hasSystemFeature(GOOGLE_PLAY_GAMES_ON_PC)) {
            return false;
        }

        // A generic browsable http VIEW intent resolves to every installed browser.
        Intent customTabsIntent = new Intent()
            .setAction(Intent.ACTION_VIEW)
            .addCategory(Intent.CATEGORY_BROWSABLE)
            .setData(Uri.fromParts("http", "", null));

        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(customTabsIntent, 0);

        final List<ResolveInfo> chromeBaseApplications = new ArrayList<>();
        for (ResolveInfo info : resolveInfos) {
            final Intent checkChromeIntent = new Intent();
            checkChromeIntent.setAction(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            checkChromeIntent.setPackage(info.activityInfo.packageName);
            // A browser counts only when the same package also exposes a custom tabs service.
            final ResolveInfo value = packageManager.resolveService(checkChromeIntent, 0);
            if (null != value) {
                MRGSLog.vp("MRGSAuthentication found an application supported custom tabs " + info.activityInfo.packageName);
                chromeBaseApplications.add(info);
            }
        }

        MRGSLog.vp("MRGSAuthentication total found applications: " + chromeBaseApplications.size());
        // True when at least one such browser was found.
        return !chromeBaseApplications.isEmpty();
    }
}
