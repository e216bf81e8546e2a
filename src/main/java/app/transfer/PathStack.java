/*
 * Tracks a current folder as a base plus pushed names. pop climbs back but never above the base
 * set by the constructor or reset, because depth counts the pushes.
 */
package app.transfer;

import java.io.File;

public class PathStack {
    public File current;
    private int depth;

    public PathStack(File file) {
        reset(file);
    }

    public File getCurrent() {
        return current;
    }

    public void pop() {
        if (depth > 0) {
            current = current.getParentFile();
            depth--;
        }
    }

    public void push(String name) {
        current = new File(current, name);
        depth++;
    }

    public void reset(File file) {
        current = file;
        depth = 0;
    }
}
