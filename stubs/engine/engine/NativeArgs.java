/*
 * describe keeps plain values as they are and turns collections and arrays into lists. Other
 * objects become ClassName{field=value, ...} until depth 4 (MAX_DEPTH), where String.valueOf is
 * used instead, so cyclic references stop there.
 */
package engine;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Engine stand-in: the social bridge hands the native side Java objects (errors, users, scores,
 * tokens, lists of them) that the engine reads field by field. The shadows record such an
 * argument in a readable form: its own toString() where its class has one, else its class name
 * with its fields, lists element by element.
 */
final class NativeArgs {

    private static final int MAX_DEPTH = 4;

    private NativeArgs() {}

    /** Records the call in NativeCalls with each argument described. */
    static void record(String name, Object... args) {
        Object[] described = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            described[i] = describe(args[i], 0);
        }
        NativeCalls.record(name, described);
    }

    private static Object describe(Object value, int depth) {
        if (value == null || value instanceof String || value instanceof Number
                || value instanceof Boolean || value instanceof Character) {
            return value;
        }
        if (value instanceof Collection) {
            List<Object> items = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                items.add(describe(item, depth + 1));
            }
            return items;
        }
        if (value instanceof Object[]) {
            List<Object> items = new ArrayList<>();
            for (Object item : (Object[]) value) {
                items.add(describe(item, depth + 1));
            }
            return items;
        }
        if (hasOwnToString(value.getClass()) || depth >= MAX_DEPTH) {
            return String.valueOf(value);
        }
        return fields(value, depth);
    }

    private static boolean hasOwnToString(Class<?> type) {
        try {
            return type.getMethod("toString").getDeclaringClass() != Object.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** ClassName{field=value, ...}, the instance fields of the class and its superclasses. */
    private static String fields(Object value, int depth) {
        StringBuilder out = new StringBuilder(value.getClass().getSimpleName().isEmpty()
                ? value.getClass().getName() : value.getClass().getSimpleName()).append('{');
        boolean first = true;
        for (Class<?> type = value.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                // Robolectric's instrumentation adds its own fields (__robo_data__ and the like).
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()
                        || field.getName().startsWith("__") || field.getName().contains("$")) {
                    continue;
                }
                Object fieldValue;
                try {
                    field.setAccessible(true);
                    fieldValue = field.get(value);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // A field that cannot be read is shown as "?" rather than failing the whole
                    // record.
                    fieldValue = "?";
                }
                out.append(first ? "" : ", ").append(field.getName()).append('=')
                        .append(describe(fieldValue, depth + 1));
                first = false;
            }
        }
        return out.append('}').toString();
    }
}
