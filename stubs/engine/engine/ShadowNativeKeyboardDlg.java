package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Engine stand-in: receives the keyboard dialog's text, editing end, close and soft-keyboard changes. */
@Implements(className = "com.my.juggernautwars.NativeKeyboardDlg")
public class ShadowNativeKeyboardDlg {

    @Implementation
    protected static void onTextChanged(String text) {
        NativeArgs.record("onTextChanged", text);
    }

    @Implementation
    protected static void onEditingFinished(String text) {
        NativeArgs.record("onEditingFinished", text);
    }

    @Implementation
    protected static void onKeyboardDialogClosed() {
        NativeArgs.record("onKeyboardDialogClosed");
    }

    @Implementation
    protected static void onKeyboardDidHide() {
        NativeArgs.record("onKeyboardDidHide");
    }

    @Implementation
    protected static void onKeyboardDidShow() {
        NativeArgs.record("onKeyboardDidShow");
    }

    @Implementation
    protected static void onKeyboardResized() {
        NativeArgs.record("onKeyboardResized");
    }
}
