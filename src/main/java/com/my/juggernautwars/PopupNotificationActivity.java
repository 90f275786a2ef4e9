/*
 * Activity that shows a quick-reply popup for a notification and sends the typed text with the
 * stored params to native code. setData must be called with a Bundle holding "params" before the
 * send button is pressed, since the click handler reads that shared static field. If the native
 * library cannot be reached, it opens the main game activity instead and passes the same id 14
 * that the send handler cancels.
 */
package com.my.juggernautwars;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class PopupNotificationActivity extends Activity
{
    private static Bundle data;

    public static void setData(Bundle _data) {

        data = _data;
    }

    public Context context;
    public void setUpWindow(){}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;
        setUpWindow();

        setContentView(R.layout.reply_popup);
        setUpButton();

        boolean hasNoLibrary = false;

        try {
            // nativeCheckLibrary throws when the native library is not available; catching
            // Throwable also covers linkage errors, which are not Exceptions.
            JuggernautWars.nativeCheckLibrary();
        }catch(Throwable t){
            hasNoLibrary = true;
        }

        if(hasNoLibrary){
            Intent intent = new Intent(this, JuggernautWars.class);

            intent.putExtra("MRGSNotificationId", 14);
            startActivity(intent);
        }
    }

    public void setUpButton()
    {
        ((Button) findViewById(R.id.reply_send)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object paramsObject = data.get("params");

                onQuickReply(((EditText) findViewById(R.id.reply_input)).getText().toString(), paramsObject.toString());

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification with id 14 is removed after the reply is sent, and then the
                // popup closes through the back handler.
                notificationManager.cancel(14);

                onBackPressed();

            }
        });
    }

    static native void onQuickReply(final String text, final String params);
}
