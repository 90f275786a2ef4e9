/*
 * Unlike the library's ImageManager, keeps no image cache and loads only through a listener, with
 * no form that fills an ImageView: every loadImage call reads the whole image into memory and
 * decodes it again on a background daemon thread.
 */
package com.google.android.gms.common.images;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for Google Play services' ImageManager (play-services-base, not on the class path): loads
 * an image URI (http(s), file or a path, content) off the main thread and hands the decoded
 * BitmapDrawable to the listener on the main looper, with isRequestedDrawable true; when the image
 * cannot be loaded or decoded the listener gets a null drawable and false (no placeholder).
 */
public final class ImageManager {

    private static final String TAG = "ImageManager";
    private static final int TIMEOUT_MILLIS = 30000;

    private static final ExecutorService LOADER = Executors.newCachedThreadPool(runnable -> {
        final Thread thread = new Thread(runnable, "ImageManager");
        thread.setDaemon(true);
        return thread;
    });

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageManager(@NonNull Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @NonNull
    public static ImageManager create(@NonNull Context context) {
        return new ImageManager(context);
    }

    public void loadImage(@NonNull final OnImageLoadedListener listener, @NonNull final Uri uri) {
        LOADER.execute(() -> {
            Drawable drawable = null;
            try {
                final byte[] bytes = readBytes(uri);
                final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (bitmap != null) {
                    drawable = new BitmapDrawable(context.getResources(), bitmap);
                } else {
                    Log.w(TAG, "Could not decode image " + uri);
                }
            } catch (Exception e) {
                Log.w(TAG, "Could not load image " + uri + ": " + e);
            }
            final Drawable result = drawable;
            mainHandler.post(() -> listener.onImageLoaded(uri, result, result != null));
        });
    }

    @NonNull
    private byte[] readBytes(@NonNull Uri uri) throws IOException {
        final String scheme = uri.getScheme();
        final InputStream in;
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            final java.net.URLConnection connection = new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            in = connection.getInputStream();
        } else if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            in = new FileInputStream(uri.getPath());
        } else {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                throw new IOException("No content for " + uri);
            }
        }
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public interface OnImageLoadedListener {
        /**
         * @param drawable            the image, or null when it could not be loaded
         * @param isRequestedDrawable true when drawable is the requested image
         */
        void onImageLoaded(@NonNull Uri uri, @Nullable Drawable drawable, boolean isRequestedDrawable);
    }
}
