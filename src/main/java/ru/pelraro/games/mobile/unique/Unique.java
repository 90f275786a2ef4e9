/*
 * Collects device and app identity data: hashed device identifiers, the installed APK path,
 * version name and code, RAM and heap figures, and the locale language. Every method is static,
 * and most read the single static context, so setContext must run first; the null checks only log
 * and then carry on. The identifier methods combine telephony, secure-settings and Wi-Fi values
 * and hash them with one of two MD5 helpers. When every source is null, they instead return a
 * random UUID kept in shared preferences.
 */
package ru.pelraro.games.mobile.unique;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Logger;

public class Unique {
    /**
     * Serves as both the shared-preferences file name and the key, so both fallbacks read and
     * write the same stored id.
     */
    private static final String UNIQUE_ID = "uniqueid";
    /**
     * Stored statically and shared by every method that reads it.
     */
    private static Context context = null;

    public static void setContext(Context context) {
        Unique.context = context;
    }

    public static String getPackageName() {
        if (context == null) {
            Logger.getAnonymousLogger().severe("Unique: context is not initialized, initialize it first");
        }
        String packageName = context.getApplicationContext().getPackageName();
        // The context is cast to Activity here, so setContext must have been given an Activity;
        // the method returns the installed APK path (sourceDir), not the package name.
        PackageManager pm = ((Activity) context).getApplication().getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A missing package becomes an unchecked exception rather than a return value.
            throw new RuntimeException("Unable to locate assets, aborting...");
        }
        return ai.sourceDir;

    }

    public static String getMacAdressWiFi() {
        if (context == null) {
            Logger.getAnonymousLogger().severe("Unique: context is not initialized, initialize it first");
        }
        WifiManager wifiMan = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        // Hashed with toMD5, giving 32 lowercase hex characters.
        return Unique.toMD5(wifiInfo.getMacAddress());
    }

    public static String getMacAdressWiFiWithoutMD5() {
        if (context == null) {
            Logger.getAnonymousLogger().severe("Unique: context is not initialized, initialize it first");
        }
        WifiManager wifiMan = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        // Each missing step yields "" instead of null, which lets getUniqueIdWithoutSimId
        // concatenate the result directly.
        if (wifiMan == null) return "";

        WifiInfo wifiInfo = wifiMan.getConnectionInfo();
        if (wifiInfo == null) return "";

        String macAddress = wifiInfo.getMacAddress();
        if (macAddress == null) return "";

        return macAddress;
    }

    public static String getUniqueId() {
        if (context == null) {
            Logger.getAnonymousLogger().severe("Unique: context is not initialized, initialize it first");
        }

        TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String devId = mTelephonyMgr.getDeviceId();
        String simId = mTelephonyMgr.getSimSerialNumber();
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // The fallback runs only when all three are null; otherwise string concatenation writes
        // each null as the text "null", e.g. devId null, simId "a", androidId "b" hashes "nullab".
        if (devId == null && simId == null && androidId == null) {
            // no device identifiers available: fall back to a persisted random id
            final SharedPreferences prefs = context.getSharedPreferences(UNIQUE_ID, 0);
            String id = prefs.getString(UNIQUE_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(UNIQUE_ID, id);
                // commit writes synchronously, so the id is stored before it is returned and later
                // calls read back the same value.
                editor.commit();
            }
            return id;
        }
        // Uses md5, not toMD5, so this id's hex format differs from the other identifier methods.
        return md5(""
                + devId
                + simId
				+ androidId
        );
    }

    public static String getUniqueIdWithoutSimId() {
        if (context == null) {
            Logger.getAnonymousLogger().severe("Unique: context is not initialized, initialize it first");
        }

        String devId = getDeviceId();
        String androidId = getAndroidId();
        String wifiId = getMacAdressWiFiWithoutMD5();

        // Each helper returns "" rather than null, so this fallback is never taken.
        if (devId == null && androidId == null && wifiId == null) {
            // no device identifiers available: fall back to a persisted random id
            final SharedPreferences prefs = context.getSharedPreferences(UNIQUE_ID, 0);
            String id = prefs.getString(UNIQUE_ID, null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(UNIQUE_ID, id);
                editor.commit();
            }
            return id;
        }

		// Parts are appended in the fixed order device id, Android id, MAC; changing the order
		// changes every resulting id.
		String str = "";
		if(devId != null) {
			str += "" + devId;
		}
		if(androidId != null) {
			str += androidId;
		}
		if(wifiId != null) {
			str += wifiId;
		}

		return toMD5(str);
    }

	public static String getDeviceId() {
		TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String devId = mTelephonyMgr.getDeviceId();
		// A null device id is mapped to "" so callers can concatenate it safely.
		return (devId == null) ? "" : devId;
	}

	public static String getAndroidId() {
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return (androidId == null) ? "" : androidId;
	}


	/**
	 * Each byte passes through Integer.toHexString without padding, so a byte below 0x10 adds a
	 * single digit, e.g. 0x0A adds "a", and the result can be shorter than 32 characters; it
	 * returns "" if MD5 is unavailable.
	 */
	public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static final String toMD5(final String toEncrypt) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("md5");
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                // %02X pads each byte to two uppercase digits, e.g. 0x0A gives "0A", and the whole
                // string is lowercased after the loop; 16 digest bytes give 32 characters. Any
                // exception, including null input, yields "".
                sb.append(String.format("%02X", bytes[i]));
            }
            return sb.toString().toLowerCase();
        } catch (Exception exc) {
            return "";
        }
    }

    public static String getClasspath() {
        // Returns the package name string.
        return context.getPackageName();
    }

    ;

    public static String getAndroidVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    ;

    public static String getDeviceName() {
        String manufacturer = Build.BRAND;
        String model = Build.MODEL;
        // For example, brand "acme" and model "X1" give "acme_X1".
        return manufacturer + "_" + model;
    }

    ;

    public static String getVersionName() {
        if (context == null) {
            Logger.getAnonymousLogger().severe("Unique: context is not initialized, initialize it first");
        }
        // The package name is passed as the class name as well; only getPackageName is read back
        // from the ComponentName.
        ComponentName comp = new ComponentName(context, context.getPackageName());
        PackageInfo pinfo;
        try {
            pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            // A missing package is reported as version "1.0".
            return "1.0";
        }
        return pinfo.versionName;
    }

    ;

    public static int getTotalRamSize() {
        RandomAccessFile reader = null;
        try {
            reader = new RandomAccessFile("/proc/meminfo", "r");
            long[] values = new long[4];
            // Reads the first four lines, each expected in the form "Name: number kB"; only
            // values[0], from the first line, is used.
            for (int i = 0; i < 4; i++) {

                String line = reader.readLine();
                line = line.split(":")[1].replace("kB", "").trim();
                values[i] = Long.parseLong(line);
            }
            // Integer division converts kB to MB, e.g. 2,048,000 kB becomes 2000. Any failure,
            // such as a short file making readLine return null, is caught and yields 0.
            int size = (int) values[0];
            return size / 1024;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            // The file is closed on every path, including after a parse failure.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    ;

    public static String getVersionCode() {
        ComponentName comp = new ComponentName(context, context.getPackageName());
        PackageInfo pinfo;
        try {
            pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            Logger.getAnonymousLogger().severe("android.content.pm.PackageManager.NameNotFoundException");
            // A missing package is reported as version code "0".
            return "0";
        }
        return Integer.toString(pinfo.versionCode);
    }

    public static int getFreeMem() {
        Runtime runtime = Runtime.getRuntime();
        // Converts bytes to MiB and rounds, e.g. 5,767,168 bytes is 5.5, which rounds to 6; this
        // counts free space within the heap already allocated to the runtime.
        return Math.round(runtime.freeMemory() / 1024F / 1024F);
    }

    public static String getLanguage() {
        Locale loc = Locale.getDefault();
        // Returns the language's display name in the default locale, e.g. "English" for an English
        // default.
        return loc.getDisplayLanguage();
    }
}
