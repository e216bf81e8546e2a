package util;

/**
 * Turns keys and URIs into names that every file system takes.
 */
public class NameUtils {
    /**
     * Replaces each path separator, reserved or control character with '_', e.g.
     * "file:///a/b.txt" gives "file____a_b.txt".
     */
    public static String toSafeName(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            sb.append(c < 0x20 || "/\\:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
        }
        return sb.toString();
    }
}
