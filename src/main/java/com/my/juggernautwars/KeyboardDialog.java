package com.my.juggernautwars;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import games.my.mrgs.MRGServiceCpp;

public class KeyboardDialog extends Dialog
{
    // -----------------------------
    // STATIC METHODS
    // -----------------------------
    private static void invokeOnUiThread(final Runnable runnable) {
        // Runs inline when already on the main thread, so a caller there never waits on a post
        // that would queue behind itself.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            // From any other thread the runnable is queued on the main looper and runs later.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    // Runs the runnable on the UI thread or the native thread and blocks until it has finished.
    public static void runAndWait(Runnable runnable, boolean onUiThread) {
        // Wraps the task so its completion can be signalled to the waiting caller through this
        // object's monitor.
        class SyncRunnable implements Runnable {
            private Runnable runnable;
            private boolean isDone = false;

            public SyncRunnable(Runnable runnable) {
                this.runnable = runnable;
            }

            public boolean isDone() {
                return isDone;
            }

            @Override
            public void run() {
                runnable.run();
                // The flag is set and waiters woken under the same lock the caller checks it with,
                // so a finish between dispatch and wait is not missed.
                synchronized (this) {
                    isDone = true;
                    this.notifyAll();
                }
            }
        }

        SyncRunnable syncRunnable = new SyncRunnable(runnable);
        if (onUiThread) {
            invokeOnUiThread(syncRunnable);
        } else {
            MRGServiceCpp.threadHelper.runOnNecessaryThread(syncRunnable);
        }
        synchronized (syncRunnable) {
            // If the task already ran, for example inline on the calling thread, waiting would
            // block forever since no notify is coming.
            if (!syncRunnable.isDone()) {
                try {

                    syncRunnable.wait();

                } catch (InterruptedException e) {
                    android.util.Log.d("[JuggernautWars]", "runAndWait wait exception");
                }
            }
        }
    }

    /**
     * Only the first call while a dialog exists creates and shows one; later calls still reset the
     * multiline flag and predefined text for the next creation.
     */
    public static synchronized void open(
            final Context context,
            final View touchReceiver,
            final boolean chat,
            final boolean multiline,
            final float fontSize
    ) {
        mMultiline = multiline;
        mTextPredefined = "";
        if (mInstance == null) {
            mInstance = new KeyboardDialog(context, chat, fontSize);
            mInstance.mTouchReceiver = touchReceiver;
            mInstance.show();
        }
    }

    public static synchronized void close() {
        if (mInstance != null) {
            // The static reference is cleared before dismissing so that re-entrant calls from the
            // dismiss path see no instance and do nothing.
            final KeyboardDialog instanceClose = mInstance;
            mInstance = null;
            instanceClose.dismiss();
        }
        if (mPanInstance != null) {
            final KeyboardDialogPan instanceClose = mPanInstance;
            mPanInstance = null;
            instanceClose.dismiss();
        }
    }

    /**
     * Coordinates are in screen space; the input is centred vertically on the given rect. Example:
     * y=500, h=100, field height 60, visible frame top 40 gives topMargin 500+50-30-40 = 480.
     */
    public static synchronized void setRect(final float x, final float y, final float w, final float h) {
        if (mInstance == null || mInstance.mEditText == null) {
            return;
        }

        // The current height is read before layout changes, so the centring uses the field's last
        // laid-out height.
        float height = mInstance.mEditText.getHeight();

        mInstance.mEditText.setX((int) (x));
        mInstance.mEditText.setWidth((int) (w));

        float top = y + h / 2f - height / 2f - getVisibleFrame().top;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mInstance.mEditText.getLayoutParams();
        params.topMargin = (int) (top);
        params.width = (int) (w);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mInstance.mEditText.setLayoutParams(params);
        mInstance.mEditText.setVisibility(View.VISIBLE);

        Log.d("[JuggernautWars]", "NativeKeyboard setRect topMargin = " + top);
    }

    @Override
    public synchronized void show() {
        // The pan dialog is created first so getVisibleFrame has a window to measure once this
        // dialog's onCreate runs.
        if (mPanInstance == null) {
            mPanInstance = new KeyboardDialogPan(getContext());
            mPanInstance.show();
        }

        super.show();
    }

    public static synchronized void setMaxSymbols(final int length) {
        if (mInstance != null) {
            mInstance.mMaxSymbols = length;
            // Replaces every existing input filter, leaving only the length limit.
            mInstance.mEditText.setFilters( new InputFilter[]{new InputFilter.LengthFilter(length)});
        }
    }
    public static synchronized void setMaxLines(final int lines) {
        if (mInstance != null) {
            mInstance.mMaxLines = lines;
            mInstance.mEditText.setMaxLines(lines);
        }
    }

    public static synchronized void setText(final String text) {
        // Stored statically so a dialog created later starts with this text.
        mTextPredefined = text;
        if (mInstance != null) {
            mInstance.mEditText.setText(text);
        }
    }

    public static synchronized Rect getInitialVisibleFrame() {
        if (mInstance == null) {
            Log.d("[JuggernautWars]", "NativeKeyboard getInitialVisibleFrame mInstance null!");
            return new Rect();
        }
        // Null until onCreate has run.
        return mInstance.mInitialFrame;
    }

    public static synchronized Rect getVisibleFrame() {
        // An empty rect is returned when no pan window exists, so callers get zero height instead
        // of null.
        if (mPanInstance == null) {
            Log.d("[JuggernautWars]", "NativeKeyboard getVisibleFrame mPanInstance null!");
            return new Rect();
        }

        View contentView = mPanInstance.getWindow().getDecorView();
        Rect r = new Rect();
        try {
            contentView.getWindowVisibleDisplayFrame(r);
        } catch (NullPointerException npe) {
            Log.d("[JuggernautWars]", "NativeKeyboard getVisibleFrame ERROR, getWindowVisibleDisplayFrame AttachInfo.mVisibleInsets broken!");
            r = new Rect();
        }
        return r;
    }

    public static synchronized int getLinesCount() {
        return (mInstance != null) ? mInstance.mEditText.getLineCount() : 0;
    }

    public static synchronized boolean isKeyboardVisible() {
        return mInstance != null && mInstance.mVisible;
    }

    public static synchronized boolean isVisible() {
        return mInstance != null;
    }


    // -----------------------------
    // MEMBERS
    // -----------------------------
    private KeyboardDialog(final Context context, final boolean chat, final float fontSize) {
        // Fields set here are read in onCreate, which runs later during show().
        super(context, R.style.keyboard_dialog);

        mChat = chat;
        mMaxSymbols = 0;
        mWasShown = false;
        mFontSize = fontSize;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.native_keyboard);

        mLayout = findViewById(R.id.keyboard_layout);
        mEditText = findViewById(R.id.keyboard_input);
        // Uses the static text so text passed through setText before creation is applied.
        mEditText.setText(mTextPredefined);
        final Button sendButton = findViewById(R.id.keyboard_send);

        if (mChat) {
            mEditText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
            sendButton.setVisibility(View.GONE);
            mEditText.setBackgroundColor(Color.TRANSPARENT);
            if (mFontSize > 0.0f) mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
            // The chat window is not resized or panned by the IME; keyboard height is detected
            // through the pan dialog instead.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

            if (mMaxLines > 0) mEditText.setMaxLines(mMaxLines);

            mEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(final Editable s) {
                    boolean fireSyncLine = false;

                    // A typed newline ends the editing instead of being inserted.
                    int len = s.length();
                    while (len > 0) {
                        if (s.subSequence(len - 1, len - 1 + 1).toString().equals("\n")) {
                            s.replace(len - 1, len - 1 + 1, "");
                            finishEditing();
                            return;
                        }
                        --len;
                    }

                    // When the line count changes the native side is called synchronously so
                    // layout can adjust before the next frame; otherwise the call is queued.
                    fireSyncLine = (linesCountLast != getLinesCount());
                    linesCountLast = getLinesCount();

                    final String text = s.toString();
                    Runnable toCppChatTextOnly = new Runnable() {
                        @Override
                        public void run() {
                            NativeKeyboardDlg.onTextChanged(text);
                        }
                    };

                    if (fireSyncLine) {
                        runAndWait(toCppChatTextOnly, false);
                    } else {
                        MRGServiceCpp.threadHelper.runOnNecessaryThread(toCppChatTextOnly);
                    }
                }
            });

        } else {

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mEditText.getLayoutParams();
            // Non-chat input sits at the bottom of the layout, above the keyboard.
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            mEditText.setSingleLine(!mMultiline);
            if (mMultiline) {
                mEditText.setInputType(mEditText.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                if (mMaxLines > 0) mEditText.setMaxLines(mMaxLines);
            } else {
                mEditText.setMaxLines(1);
            }
            // The height cap is in pixels.
            mEditText.setMaxHeight(350);

        }

        // A limit set before creation is applied here; 0 means no limit.
        if (mMaxSymbols > 0) {
            mEditText.setFilters( new InputFilter[]{new InputFilter.LengthFilter(mMaxSymbols)});
        }

        mEditText.setOnEditorActionListener(mEditorListener);

        // The frame measured before the keyboard appears is the baseline for the shown or hidden
        // test below.
        mInitialFrame = getVisibleFrame();
        mPreviousFrame = mInitialFrame;

        // Listens on the pan dialog's layout, whose window pans with the IME, since this dialog's
        // own window does not resize.
        mPanInstance.mLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect r = getVisibleFrame();
                // Positive delta means the visible area shrank since the previous layout pass.
                int delta = mPreviousFrame.height() - r.height();
                int heightDiff = mInitialFrame.height() - r.height();
                // A visible frame shrunk by more than 100 px is taken as the soft keyboard being up.
                if (heightDiff > 100) {
                    // mWasShown makes show and hide callbacks fire once per transition, not on
                    // every layout pass.
                    if (!mWasShown) {
                        NativeKeyboardDlg.onKeyboardDidShow();
                        mWasShown = true;

                        showKeyboard(true);

                        if (mChat) {
                            mInstance.mEditText.setVisibility(View.INVISIBLE);
                        }
                    }
                } else {
                    if (mWasShown) {
                        mWasShown = false;

                        showKeyboard(false);

                        NativeKeyboardDlg.onKeyboardDidHide();

                        if (mChat) {
                            mInstance.mEditText.setVisibility(View.INVISIBLE);
                        } else {
                            // For non-chat input the dialog closes once the keyboard goes away.
                            close();
                        }

                    }
                }

                mPreviousFrame = r;

                if (mChat && delta != 0) {
                    NativeKeyboardDlg.onKeyboardResized();
                    Log.d("[JuggernautWars]", "NativeKeyboard RESIZED: new visible frame " + r.height() + ", delta " + delta);
                }

            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finishEditing();
            }
        });

    }

    @Override
    protected void onStart() {

        super.onStart();

        // The delay gives the window time to gain focus before the IME is asked to appear.
        showKeyboard(true, 100L);
    }

    @Override
    protected void onStop() {

        showKeyboard(false);

        super.onStop();
        // close also dismisses the pan dialog and clears both static references.
        close();
        NativeKeyboardDlg.onKeyboardDialogClosed();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        boolean handled = false;

        if (mTouchReceiver != null) {
            // Raw screen coordinates are forwarded so the receiver gets positions that do not
            // depend on this dialog's window offset.
            MotionEvent e = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), event.getRawX(), event.getRawY(), 0);
            try {
                handled = mTouchReceiver.dispatchTouchEvent(e);
            } catch (Exception e1) {
                handled = false;
            }
        }

        // A touch taken by the game view ends non-chat input; chat stays open.
        if (handled && !mChat) {
            close();
        }

        return handled;
    }

    public static void hideKeyboardOnly() {
        if (mInstance != null) {
            mInstance.showKeyboard(false);
        }
    }

    public void showKeyboard(final boolean visible) {
        showKeyboard(visible, 0L);
    }

    public void showKeyboard(final boolean visible, long delay) {
        final InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Skips repeat requests in the same direction; mVisible is updated at once even when the
        // action is delayed.
        if (visible == mVisible) return;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    mEditText.requestFocus();
                    imm.showSoftInput(mEditText, 0);
                } else {
                    imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                    mEditText.clearFocus();
                }
            }
        };

        if (delay > 0) {
            (new Handler()).postDelayed(runnable, delay);
        } else {
            runnable.run();
        }
        mVisible = visible;
    }

    private void finishEditing() {
        // The text is captured on the UI thread before handing off, so the native side gets the
        // value at the moment of finishing.
        final String text = mEditText.getText().toString();
        MRGServiceCpp.threadHelper.runOnNecessaryThread(new Runnable() {
            @Override
            public void run() {
                NativeKeyboardDlg.onEditingFinished(text);
                if (!mChat) {
                    close();
                }
            }
        });
    }


    // -----------------------------
    // LISTENERS
    // -----------------------------
    private final TextView.OnEditorActionListener mEditorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                finishEditing();
                return true;
            }
            return false;
        }
    };


    // -----------------------------
    // PAN VIEW
    // -----------------------------

    public class KeyboardDialogPan extends Dialog
    {
        public View mLayout;

        private KeyboardDialogPan(final Context context) {
            super(context, R.style.keyboard_dialog);
        }

        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.native_keyboard_pan);
            mLayout = findViewById(R.id.keyboard_layout_pan);
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN );
        }

        @Override
        public void dismiss() {
            super.dismiss();
        }
    }

    // -----------------------------
    // STATIC MEMBERS
    // -----------------------------
    private static KeyboardDialog mInstance;
    private static KeyboardDialogPan mPanInstance;

    private static boolean mMultiline = true;
    private static String mTextPredefined;
    private static int linesCountLast = 1;

    // -----------------------------
    // MEMBERS
    // -----------------------------
    private View mLayout;
    private EditText mEditText;

    private View mTouchReceiver;

    private Rect mInitialFrame;
    private Rect mPreviousFrame;

    private boolean mVisible;
    private boolean mChat;
    private boolean mWasShown;

    private int mMaxSymbols;
    private int mMaxLines;

    private float mFontSize;

}
