/*
 * Static bridge that lets native game code drive a text-input dialog over the current game
 * activity and read back soft-keyboard geometry. Each call that changes the dialog goes through
 * invokeOnUiThread, so it runs at once on the main thread or is posted there. The query methods
 * read KeyboardDialog state on the caller's thread instead. The activity is looked up through
 * MRGService on every call, never stored, and the shown calls do nothing when no live
 * JuggernautWars activity is current. Results and keyboard events go back through the static
 * native callbacks at the end of the class.
 */
package com.my.juggernautwars;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import games.my.mrgs.MRGService;

public class NativeKeyboardDlg
{
	private static final String KEYBOARD_LAYOUT_TAG = "com.my.juggernautwars.KEYBOARD_LAYOUT";

	// Private constructor, this class consists of static methods only.
	private NativeKeyboardDlg() {}

	public static void show(final boolean forChat, final boolean multiline, final float fontSize)
	{
		invokeOnUiThread(new Runnable() {
			public void run() {
				// The visibility check runs inside the posted task, so two show calls queued back
				// to back open only one dialog.
				if (isVisible()) {
					return;
				}

				JuggernautWars activity = getGameActivity();
				if (activity == null) {
					return;
				}

				KeyboardDialog.open(activity, activity.getRootLayout(), forChat, multiline, fontSize);
			}
		});
	}

	public static void setMaxSymbols(final int maxSymbols)
	{
		invokeOnUiThread(new Runnable() {
			public void run() {
				KeyboardDialog.setMaxSymbols(maxSymbols);
			}
		});
	}

	public static void setMaxLines(final int maxLines)
	{
		invokeOnUiThread(new Runnable() {
			public void run() {
				KeyboardDialog.setMaxLines(maxLines);
			}
		});
	}

	public static void setRect(final float x, final float y, final float width, final float height)
	{
		invokeOnUiThread(new Runnable() {
			public void run() {
				KeyboardDialog.setRect(x, y, width, height);
			}
		});
	}

	public static void setText(final String text)
	{
		invokeOnUiThread(new Runnable() {
			public void run() {
				KeyboardDialog.setText(text);
			}
		});
	}

	/**
	 * Unlike the setters, this reads the line count directly on the calling thread, so text queued
	 * by setText from another thread may not be counted yet.
	 */
	public static int getLinesCount() { return KeyboardDialog.getLinesCount(); }

	public static void hide()
	{
		invokeOnUiThread(new Runnable() {
			public void run() {
				JuggernautWars activity = getGameActivity();
				if (activity == null) {
					return;
				}
				// The activity is only checked for being live here; close itself takes no
				// activity.
				KeyboardDialog.close();
			}
		});
	}

	private static int getStatusBarHeight()
	{
		// The top of the dialog's current visible frame is taken as the status bar height.
		return KeyboardDialog.getVisibleFrame().top;
	}



	private static void hideKeyboardOnly()
	{
		invokeOnUiThread(new Runnable() {
			public void run() {
				KeyboardDialog.hideKeyboardOnly();
			}
		});
	}

	private static void getSoftbuttonsbarMetrics(DisplayMetrics dmHolder, DisplayMetrics realDisplayMetrics, Rect globalRect)
	{
		// On SDK levels below 17 both metrics stay zeroed, so the size helpers below return 0
		// because the real size is never larger than the usable one.
		if (Build.VERSION.SDK_INT >= 17)
		{
			getGameActivity().getWindowManager().getDefaultDisplay().getMetrics(dmHolder);
			getGameActivity().getWindowManager().getDefaultDisplay().getRealMetrics(realDisplayMetrics);
		}

		getGameActivity().getWindow().getDecorView().getGlobalVisibleRect(globalRect);
		Log.d("[JuggernautWars]","getSoftbuttonsbarMetrics: globalVisibleRW "+globalRect);
	}

	private static int getSoftbuttonsbarHeight()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		DisplayMetrics realDisplayMetrics = new DisplayMetrics();
		Rect globalRect = new Rect();
		getSoftbuttonsbarMetrics(metrics, realDisplayMetrics, globalRect);
		int usableHeight = metrics.heightPixels;
		int realHeight = realDisplayMetrics.heightPixels;
		// A bar is counted only when the usable height differs from the decor view's visible
		// height and the real display is taller; for example real 1920 and usable 1794 give 126.
		if (usableHeight != globalRect.height() && realHeight > usableHeight)
			return realHeight - usableHeight;

		return 0;
	}

	private static int getSoftbuttonsbarWidth()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		DisplayMetrics realDisplayMetrics = new DisplayMetrics();
		Rect globalRect = new Rect();
		getSoftbuttonsbarMetrics(metrics, realDisplayMetrics, globalRect);
		int usableWidth = metrics.widthPixels;
		int realWidth = realDisplayMetrics.widthPixels;
		int softbuttonsbarWidth = 0;
		if (usableWidth != globalRect.width() && realWidth > usableWidth)
			softbuttonsbarWidth = realWidth - usableWidth;

		int rotation=getGameActivity().getWindowManager().getDefaultDisplay().getRotation();
		int orientation = getGameActivity().getRequestedOrientation();
		String androidVersion=Build.VERSION.RELEASE;
		// Turns the release string into a parseable float by keeping just the first dot: "7.1.2"
		// becomes "712" and then "7.12", while a release with no dot, such as "10", is parsed as
		// is.
		int firstDot=androidVersion.indexOf(".");
		if (firstDot>=0){
			androidVersion=androidVersion.replaceAll("\\.",""); //remove all "."
			StringBuffer bufferVersion=new StringBuffer(androidVersion);
			androidVersion=bufferVersion.insert(firstDot, ".").toString(); //put back only the first "."
		}

		float androidVersionF=Float.parseFloat(androidVersion);
		// When the display is rotated 270 degrees in sensor-landscape on release 7.1 or later, the
		// width is returned negated, so 126 becomes -126.
		if(rotation==Surface.ROTATION_270 && orientation==ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE && androidVersionF>=7.1)
			softbuttonsbarWidth=-softbuttonsbarWidth;

		return softbuttonsbarWidth;
	}

	public static float getKBHeight()
	{
		if(!isKeyboardVisible()){
			Log.d("[JuggernautWars]","getKBHeight ERROR, soft keyboard is not visible, but trying to get its height, returning 0");
			return 0;
		}

		Rect currRect = KeyboardDialog.getVisibleFrame();
		Rect prevRect = KeyboardDialog.getInitialVisibleFrame();

		// Equals prevRect.bottom minus currRect.bottom, the distance the visible frame's bottom
		// has moved up since it was first recorded; an initial frame 0..1920 and a current frame
		// 0..1100 give 820.
		int heightDifference = prevRect.height() - currRect.height() - currRect.top + prevRect.top;
		Log.d("[JuggernautWars]", "NativeKeyboard: getKBHeight currRect " + currRect + ", prevRect " + prevRect + ", return " + heightDifference);
		return heightDifference;
	}

	public static boolean isKeyboardVisible()
	{
		return KeyboardDialog.isKeyboardVisible();
	}

	public static boolean isVisible()
	{
		return KeyboardDialog.isVisible();
	}

	private static JuggernautWars getGameActivity()
	{
		// Returns null when no activity is current, it is finishing, or it is not the game
		// activity, so every caller here has to handle null.
		Activity activity = MRGService.getInstance().getCurrentActivity();
		if (activity == null || activity.isFinishing() || !(activity instanceof JuggernautWars)) {
			return null;
		}

		return (JuggernautWars)activity;
	}

	private static void invokeOnUiThread(Runnable runnable)
	{
		// Comparing threads decides between running inline, which keeps the call synchronous, and
		// posting to a main-looper Handler, where tasks run later in the order they were posted.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			runnable.run();
		} else {
			new Handler(Looper.getMainLooper()).post(runnable);
		}
	}

	// Native Callback to C++ when the text has changed.
	static native void onTextChanged(final String text);

	// Native Callback to C++ when editing has finished.
	static native void onEditingFinished(final String text);

	// Native Callback to C++ when the dialog was closed.
	static native void onKeyboardDialogClosed();

	// Native Callback to C++ when soft-keyboard has been hidden.
	static native void onKeyboardDidHide();

	// Native Callback to C++ when soft-keyboard has been shown.
	static native void onKeyboardDidShow();

	// Native Callback to C++ when soft-keyboard has been resized.
	static native void onKeyboardResized();
}
