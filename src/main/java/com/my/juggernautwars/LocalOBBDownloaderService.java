package com.my.juggernautwars;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class LocalOBBDownloaderService extends IntentService {

    public static final int UPDATE = 0;
    public static final int DOWNLOADING_STARTED = 1;
    public static final int DOWNLOADING_COMPLETED = 2;
    public static final int DOWNLOADING_FAILED = 3;

    public LocalOBBDownloaderService() {

        super("LocalOBBDownloaderService");
    }

    @Override
    public void onHandleIntent(Intent intent) {

        URL localOBBURL = getURL();

        if (null == localOBBURL) {
            return;
        }

        // Without a receiver in the intent, the first send throws.
        ResultReceiver receiver = intent.getParcelableExtra("receiver");

        try {
            receiver.send(DOWNLOADING_STARTED, new Bundle());
            HttpURLConnection connection = (HttpURLConnection) localOBBURL.openConnection();

            // Content length is -1 when the server does not report it; progress then reports that
            // total as is.
            int totalLength = connection.getContentLength();
            Log.v("[JuggernautWars]", "[LocalOBBDownloaderService] totalLength = " + Integer.toString(totalLength));

            InputStream input = new BufferedInputStream(connection.getInputStream());

            // Saves into the shared obb directory for this package, creating it when missing.
            String fileDir = Environment.getExternalStorageDirectory().toString()
                    + "/Android/obb/" + getBaseContext().getPackageName() + "/";
            File obbDir =  new File(fileDir);
            if (!obbDir.exists()) {
                obbDir.mkdirs();
            }

            Log.v("[JuggernautWars]", "[LocalOBBDownloaderService] fileDir = " + fileDir + getOBBName());
            OutputStream output = new FileOutputStream(fileDir + getOBBName());

            byte data[] = new byte[1024];

            int count;
            int downloadedLength = 0;
            // Progress is sent for every chunk of up to 1024 bytes, before that chunk is written.
            while((count = input.read(data)) != -1) {
                downloadedLength += count;
                Bundle bundle = new Bundle();
                bundle.putInt("progress", downloadedLength);
                bundle.putInt("total", totalLength);
                receiver.send(UPDATE, bundle);
                output.write(data, 0, count);
            }

            Log.v("[JuggernautWars]", "[LocalOBBDownloaderService] totalLength2 = " + Integer.toString(downloadedLength));

            // Completion is reported before the output is flushed and closed.
            receiver.send(DOWNLOADING_COMPLETED, new Bundle());



            connection.disconnect();
            output.flush();
            output.close();
            input.close();

        } catch (IOException e) {
            // An IOException is reported to the receiver with its message.
            final String message = "LocalOBBDownloaderService error, failed to load obb, exception " + e.getMessage();
            Bundle bundle = new Bundle();
            bundle.putString("message", message);
            receiver.send(DOWNLOADING_FAILED, bundle);
            e.printStackTrace();
        }

    }


    /**
     * Returns null if the URL cannot be parsed, and onHandleIntent then does nothing.
     */
    private URL getURL() {
        URL url = null;
        try {

            String urlString = System.getProperty("obb.url", "https://downloads.example/shr/g/obb/");
            urlString += getOBBName();
            Log.v("[JuggernautWars]", "[LocalOBBDownloaderService]" + urlString);
            url = new URL(urlString);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    private String getOBBName() {
        // Built in the expansion file naming form main.<version>.<package>.obb.
        return String.format("main.%d.%s.obb", Integer.valueOf(10002911), "com.my.juggernautwars");
    }

}
