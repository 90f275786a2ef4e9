// Stand-in for Google Play Billing's ProxyBillingActivity: the screen that hosts the store's
// purchase flow. launchBillingFlow starts it; here it shows nothing and the flow's answer comes
// from PlayStoreStandIn.
package com.android.billingclient.api;

import android.app.Activity;

public class ProxyBillingActivity extends Activity {
}
