package com.huawei.hms.iap.entity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.huawei.hms.support.api.client.Result;

/**
 * Stand-in for Huawei IAP's store page answer (the IAP SDK is not part of this code): holds the
 * Intent of the store page and starts it.
 */
public class StartIapActivityResult extends Result {

    private final Intent intent;

    public StartIapActivityResult(Intent intent) {
        this.intent = intent;
    }

    public void startActivity(Context context) {
        Intent page = new Intent(intent);
        if (!(context instanceof Activity)) {
            page.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(page);
    }
}
