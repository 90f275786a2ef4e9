package engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native game engine (C++, not part of this code): the shadows beside this
 * class receive the Java side's `native` calls and record each here, name and arguments, in
 * the order they came. The start command and the tests read the list.
 */
public final class NativeCalls {

    public static final List<String> calls = new ArrayList<>();

    private NativeCalls() {}

    public static synchronized void record(String name, Object... args) {
        String call = name + Arrays.deepToString(args);
        calls.add(call);
        System.out.println("[engine] " + call);
    }

    /**
     * The match is the name followed by "[", so named("onLogin") does not return
     * "onLoginSuccess[...]".
     */
    public static synchronized List<String> named(String name) {
        List<String> found = new ArrayList<>();
        for (String call : calls) {
            if (call.startsWith(name + "[")) {
                found.add(call);
            }
        }
        return found;
    }
}
