/*
 * nativeCheckLibrary loads nothing here: it records the call, and throws UnsatisfiedLinkError only
 * when libraryLoaded is false.
 */
package engine;

import com.my.juggernautwars.JuggernautWars;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Engine stand-in (an activity shadow, as Robolectric needs for activity classes): the game library is loaded unless a run says it is not (libraryLoaded). */
@Implements(JuggernautWars.class)
public class ShadowJuggernautWars extends ShadowActivity {

    public static boolean libraryLoaded = true;

    @Implementation
    protected static void nativeCheckLibrary() {
        NativeCalls.record("nativeCheckLibrary");
        if (!libraryLoaded) {
            throw new UnsatisfiedLinkError("native library not loaded");
        }
    }
}
