package com.my.juggernautwars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import engine.NativeCalls;
import games.my.mrgs.MRGService;
import server.StandInServer;

/**
 * The native keyboard dialog as the engine drives it through NativeKeyboardDlg, with the
 * game activity current; what the engine hears is read from NativeCalls.
 * Not covered: onKeyboardDidShow/DidHide/Resized, which need the IME to shrink the window's
 * visible frame, something Robolectric does not produce.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

    /**
     * Shared by all tests in the JVM and started on first use, the same way GameClientTest does
     * it.
     */
    private static StandInServer server;
    /**
     * The controller is kept, not just the activity, so a test can take the game through pause,
     * stop and destroy.
     */
    private ActivityController<JuggernautWars> game;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = new StandInServer().start();
            System.setProperty("mrgs.host", server.host());
        }
        // The SDK, started once per JVM, follows the current activity through the Application it
        // started with; Robolectric gives each test a new Application, so it is told of this one.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(
                (Application.ActivityLifecycleCallbacks) MRGService.getInstance());
        game = Robolectric.buildActivity(JuggernautWars.class).setup();
        // NativeCalls is cleared after setup, so calls made while the activity started are not
        // counted against the tests.
        NativeCalls.calls.clear();
    }

    /** The dialog is static: one a test leaves open would swallow the next test's show. */
    @After
    public void closeDialog() {
        NativeKeyboardDlg.hide();
    }

    @Test
    public void chatTypingReachesNativeAndHideReportsClose() {
        NativeKeyboardDlg.show(true, true, 24f);
        NativeKeyboardDlg.setMaxLines(3);
        // The third argument, 300, ends up as the input's layout width, as checked below.
        NativeKeyboardDlg.setRect(10, 500, 300, 100);
        NativeKeyboardDlg.setText("hi");
        EditText input = input();
        // Appending reports the input's full text again, hence a second onTextChanged carrying "hi
        // there".
        input.append(" there");

        assertTrue(NativeKeyboardDlg.isVisible());
        assertEquals(3, input.getMaxLines());
        assertEquals(View.VISIBLE, input.getVisibility());
        assertEquals(300, input.getLayoutParams().width);
        NativeKeyboardDlg.hide();
        assertFalse(NativeKeyboardDlg.isVisible());
        assertEquals(0, NativeKeyboardDlg.getLinesCount());
        // setMaxLines and setRect add no keyboard calls; only text changes and the final close are
        // reported, in this order.
        assertEquals(List.of("onTextChanged[hi]", "onTextChanged[hi there]", "onKeyboardDialogClosed[]"), keyboardCalls());
    }

    @Test
    public void doneActionFinishesAndClosesSingleLineInput() {
        NativeKeyboardDlg.show(false, false, 0f);
        NativeKeyboardDlg.setText("Nick");

        // With show(false, false, ...) the done action both reports the text and closes the
        // dialog.
        input().onEditorAction(EditorInfo.IME_ACTION_DONE);

        assertFalse(NativeKeyboardDlg.isVisible());
        assertEquals(List.of("onEditingFinished[Nick]", "onKeyboardDialogClosed[]"), keyboardCalls());
    }

    @Test
    public void chatNewlineFinishesEditingAndKeepsTheDialog() {
        NativeKeyboardDlg.show(true, true, 0f);
        EditText input = input();

        // With show(true, true, ...) a typed newline finishes editing but does not close the
        // dialog.
        input.append("ok\n");

        // The newline is removed from the input, and the reported text is "ok" without it.
        assertEquals("ok", input.getText().toString());
        assertTrue(NativeKeyboardDlg.isVisible());
        assertEquals("onEditingFinished[ok]", NativeCalls.named("onEditingFinished").get(0));
        assertEquals(List.of(), NativeCalls.named("onKeyboardDialogClosed"));
    }

    @Test
    public void maxSymbolsCutsTheTextNativeGets() {
        NativeKeyboardDlg.show(true, true, 0f);
        NativeKeyboardDlg.setMaxSymbols(5);

        // Only one call is made, and it carries the first five characters, so the text is cut
        // before it is reported.
        NativeKeyboardDlg.setText("hello world");

        assertEquals(List.of("onTextChanged[hello]"), keyboardCalls());
    }

    @Test
    public void touchTakenByTheGameViewEndsNonChatInputOnly() {
        List<Float> touches = new ArrayList<>();
        // The listener returns add's result, which is true, so the game view consumes the touch;
        // it records the x of each touch it gets.
        game.get().getRootLayout().setOnTouchListener((view, event) -> touches.add(event.getX()));
        NativeKeyboardDlg.show(true, true, 0f);
        Dialog chat = ShadowDialog.getLatestDialog();

        chat.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 60, 0));
        // A touch at (40, 60) reaches the game view, and the show(true, true, ...) dialog stays
        // open.
        assertTrue(NativeKeyboardDlg.isVisible());
        // This explicit hide accounts for the first onKeyboardDialogClosed below.
        NativeKeyboardDlg.hide();
        NativeKeyboardDlg.show(false, false, 0f);
        ShadowDialog.getLatestDialog().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 60, 0));

        assertEquals(List.of(40f, 40f), touches);
        assertFalse(NativeKeyboardDlg.isVisible());
        // The second close comes from the touch on the show(false, false, ...) dialog, which ended
        // that input.
        assertEquals(List.of("onKeyboardDialogClosed[]", "onKeyboardDialogClosed[]"), keyboardCalls());
    }

    @Test
    public void showTwiceOpensOneDialogAndNoneWithoutALiveGame() {
        NativeKeyboardDlg.show(false, false, 0f);
        Dialog first = ShadowDialog.getLatestDialog();
        NativeKeyboardDlg.show(true, true, 0f);
        // A second show while the dialog is open reuses the same Dialog instead of opening another
        // one.
        assertTrue(first == ShadowDialog.getLatestDialog());
        NativeKeyboardDlg.hide();

        game.pause().stop().destroy();
        // With the activity destroyed there is no live game to attach to, so show opens nothing.
        NativeKeyboardDlg.show(true, true, 0f);

        assertFalse(NativeKeyboardDlg.isVisible());
    }

    private static EditText input() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.keyboard_input);
    }

    /** The keyboard's native calls (the SDK the game starts may add its own to NativeCalls). */
    private static List<String> keyboardCalls() {
        List<String> found = new ArrayList<>();
        // The list is iterated while holding the NativeCalls class lock, so the iteration is
        // serialised with any code that adds calls under that lock.
        synchronized (NativeCalls.class) {
            for (String call : NativeCalls.calls) {
                // Only these prefixes count as keyboard calls; everything else recorded in
                // NativeCalls is ignored.
                if (call.startsWith("onTextChanged[") || call.startsWith("onEditingFinished[")
                        || call.startsWith("onKeyboard")) {
                    found.add(call);
                }
            }
        }
        return found;
    }
}
