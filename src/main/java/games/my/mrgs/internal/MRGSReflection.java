/*
 * Wraps reflective access to classes that may be absent: an existence check, a static call, and
 * construction through public or declared constructors. Every reflective exception passes through
 * unchecked, which unwraps the target's own exception so callers see the real failure without
 * checked exceptions.
 */
package games.my.mrgs.internal;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reaches optional classes by name, so code can use them when present without linking to them.
 * Reflective failures are thrown as unchecked exceptions.
 */
public final class MRGSReflection {
    private final Object instance;

    private MRGSReflection(Object instance) {
        this.instance = instance;
    }

    public Object getOriginalInstance() {
        return instance;
    }

    public static boolean isClassExists(String className) {
        try {
            // Class.forName also initializes the class. A class that exists but fails to link or
            // initialize is reported as missing.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    public static Object invokeStaticMethod(String className, String methodName, Class<?>[] parameterTypes, Object... args) {
        try {
            Method method = Class.forName(className).getMethod(methodName, parameterTypes);
            // The null receiver means only static methods can be called this way.
            return method.invoke(null, args);
        } catch (Exception e) {
            throw unchecked(e);
        }
    }

    /**
     * Creates an instance through the public constructor with the given parameter types.
     */
    public static MRGSReflection createInstance(String className, Class<?>[] parameterTypes, Object... args) {
        try {
            Constructor<?> constructor = Class.forName(className).getConstructor(parameterTypes);
            return new MRGSReflection(constructor.newInstance(args));
        } catch (Exception e) {
            throw unchecked(e);
        }
    }

    /**
     * Creates an instance through the no-argument constructor, even a private one.
     */
    public static MRGSReflection createDeclaredInstance(String className) {
        try {
            Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
            // setAccessible makes even a private no-argument constructor usable.
            constructor.setAccessible(true);
            return new MRGSReflection(constructor.newInstance());
        } catch (Exception e) {
            throw unchecked(e);
        }
    }

    private static RuntimeException unchecked(Exception e) {
        // An InvocationTargetException is unwrapped, so the exception thrown by the called code
        // itself is the one handled.
        Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            // An Error is thrown here instead of being returned, so it propagates unchanged past
            // the caller's throw.
            throw (Error) cause;
        }
        // Checked causes are wrapped. For example, a target method that throws IOException ends up
        // as IllegalStateException with that IOException as its cause.
        return new IllegalStateException(cause);
    }
}
