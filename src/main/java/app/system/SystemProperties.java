/*
 * Calls the platform's hidden property reader by reflection on every call, with nothing cached.
 * Any failure falls back to a fixed value instead of throwing.
 */
package app.system;

import java.lang.reflect.Method;

/**
 * Reads system properties through the hidden android.os.SystemProperties (by reflection).
 */
public class SystemProperties {

    public static String get(String key) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method m = c.getMethod("get", String.class);
            // Any reflection failure, such as a missing class, a missing method or denied access,
            // lands in the catch and yields "". A caller therefore cannot tell an unset property
            // from a failed lookup.
            return (String) m.invoke(null, key);
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean getBoolean(String key, boolean def) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method m = c.getMethod("getBoolean", String.class, boolean.class);
            // On failure the caller's def is returned, so getBoolean("x", true) gives true when
            // the lookup cannot run.
            return (Boolean) m.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }
}
