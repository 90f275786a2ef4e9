/*
 * Fetches a profile image for a social network and hands it to native code as a Base64 string.
 * Google Games ids go through the Play services ImageManager with one shared listener; every other
 * id is downloaded straight from the URL in an AsyncTask. Either path ends in onImageDownloaded,
 * called through MCSocialCpp.threadHelper, with an empty string in place of the data when loading
 * fails. Both paths are started from inside MCSocialCpp.invokeUiThreadIfNeeded.
 */
package com.my.mcsocial;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.images.ImageManager;

import games.my.mrgs.MRGSAuthenticationNetwork;
import games.my.mrgs.MRGService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class MCSocialImageLoader
{
    /// Downloads image and sends it to C++ through MCSocialImageLoader.onImageDownloaded.
    /// For Google Games it uses the Google Play image manager, otherwise a direct connection.
    public static void downloadImage(final int socialId, final String url)
	{
		MCSocialCpp.invokeUiThreadIfNeeded(new Runnable() { public void run() {
			if (socialId == MRGSAuthenticationNetwork.GOOGLE_GAMES.getValue()) {
				ImageManager.create(MRGService.getAppContext()).loadImage(mListener, Uri.parse(url));
			} else {
				new DownloadImageTask(socialId).execute(url);
			}
		}});
	}

	private static class DownloadImageTask extends AsyncTask<String, Void, Void>
	{
		private final int mSocialId;
		public DownloadImageTask(final int socialId)
		{
			mSocialId = socialId;
		}

		protected Void doInBackground(final String... args) {
			// Only the first argument is read, so each task handles one URL.
			String url = args[0];
			InputStream in = null;

			try {
				in = new URL(url).openStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				// The stream is copied in 4 KB chunks, and read returns -1 at the end of the
				// stream, which ends the loop.
				final int size = 4 * 1024;
				byte[] buffer = new byte[size];

				int len = 0;
				while ((len = in.read(buffer)) > 0) {
					baos.write(buffer, 0, len);
				}

				// NO_WRAP keeps the Base64 output on one line with no line breaks.
				final String base64 = bytesToBase64(baos.toByteArray());

				MCSocialCpp.threadHelper.runOnNecessaryThread(
						new Runnable() { public void run() {
							onImageDownloaded(mSocialId, args[0], base64);
						}});
			} catch (final Exception e) {
				// On any failure the task still sends the callback, with empty data, so each
				// download ends in exactly one onImageDownloaded call.
				Log.e("MCSocialCpp.log", "Error while loading image '" + url + "': " + e.getMessage());

				MCSocialCpp.threadHelper.runOnNecessaryThread(
						new Runnable() { public void run() {
								onImageDownloaded(mSocialId, args[0], "");
							}});
			} finally {
				// A close error is only printed and does not change the result that was already
				// sent.
				try {
					if (in != null) {
						in.close();
					}
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}

			return null;
		}
	}

	private static native void onImageDownloaded(final int socialId, final String url, final String imageBase64Data);
	private static String bytesToBase64(final byte[] input)
	{
		return Base64.encodeToString(input, Base64.NO_WRAP);
	}

	/**
	 * One listener serves every Google Games load and tells them apart by the Uri it is handed
	 * back.
	 */
	private static final LoadListener mListener = new LoadListener();
	private static class LoadListener implements ImageManager.OnImageLoadedListener
	{
		@Override
		public void onImageLoaded(final Uri uri, final Drawable drawable, final boolean isRequestedDrawable)
		{
			final String url = uri.toString();
			String bytesBase64 = "";

			// Only a BitmapDrawable for the requested image is encoded; a null drawable, a
			// placeholder or another drawable type sends empty data.
			if (isRequestedDrawable && drawable != null && drawable instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value 100 does not affect the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				bytesBase64 = bytesToBase64(stream.toByteArray());

				final String finalBase64 = bytesBase64;
				MCSocialCpp.threadHelper.runOnNecessaryThread(new Runnable() {
					public void run() {
						onImageDownloaded(MRGSAuthenticationNetwork.GOOGLE_GAMES.getValue(), url, finalBase64);
					}
				});
			} else {
				MCSocialCpp.threadHelper.runOnNecessaryThread(new Runnable() {
					public void run() {
						onImageDownloaded(MRGSAuthenticationNetwork.GOOGLE_GAMES.getValue(), url, "");
					}
				});
			}
		}
	}
}
