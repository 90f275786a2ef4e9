/*
 * Static wrappers that record game progress and purchases as Facebook App Events through one
 * shared AppEventsLogger. onCreate must run before any other method here, because each of them
 * calls the logger field, which is null until then. Numbers are mostly sent as strings in a
 * parameter Bundle.
 */
package com.my.mcsocial;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEvents {
    static final String LOG_TAG = "MCSocialCpp.log";

    /**
     * Set only by onCreate and shared by every method below.
     */
    static AppEventsLogger logger;


    public static void onCreate(Application application, Context context)
    {
        logger = AppEventsLogger.newLogger(context);
        AppEventsLogger.activateApp(application, "YOUR_FACEBOOK_APP_ID");
    }

    public static void playerLevel(int level)
    {
        Bundle params = new Bundle();
        params.putString("LEVEL", Integer.toString(level));
        logger.logEvent("fb_mobile_level_achieved", params);
    }

    public static void heroCount(int count)
    {
        Bundle params = new Bundle();
        params.putString("heroCount", Integer.toString(count));
        // The count is logged under the same level-achieved event name as playerLevel and differs
        // only by the "heroCount" parameter key.
        logger.logEvent("fb_mobile_level_achieved", params);
    }

    public static void vipLevel(int level)
    {
        Bundle params = new Bundle();
        params.putString("LEVEL", Integer.toString(level));
        logger.logEvent("vipLevel", params);
    }

    public static void defeatFirstBoss(int level)
    {
        // The level argument is not sent; only the bare event name is logged.
        logger.logEvent("defeatedFirstBoss");
    }

    public static void completedPVELevel(int level)
    {
        Bundle params = new Bundle();
        params.putString("level", Integer.toString(level));
        logger.logEvent("completedPVELevel", params);
    }

    public static void completeTutorial()
    {
        Bundle params = new Bundle();
        params.putString("SUCCESS", "True");
        logger.logEvent("fb_mobile_tutorial_completion", params);
    }

    public static void fbConnect(int level)
    {
        // As with defeatFirstBoss, the level argument is ignored.
        logger.logEvent("fbConnect");
    }

    public static void subscription()
    {
        logger.logEvent("subscription");
    }


    public static void purchase(float price, String currency)
    {
        try {
            // Currency.getInstance throws IllegalArgumentException for an unknown currency code;
            // that case is only logged, and no purchase is recorded.
            logger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currency));
        }
        catch (IllegalArgumentException e)
        {
            Log.i(LOG_TAG, "Debug bank purchase or wrong currency string");
        }
    }

    public static void purchaseCustom(String eventName, int paymentNumber, int level, float price, String currency)
    {
        Bundle params = new Bundle();
        params.putInt("PaymentNumber", paymentNumber);
        params.putInt("Level", level);
        params.putString("Currency", currency);

        // The price is passed as the event's value to sum, with payment number and level as
        // integer parameters and the currency as a string.
        logger.logEvent(eventName, price, params);
    }
}
