package util;

/**
 * Settings of the image preview's drag-to-close: whether a vertical drag closes it, whether it
 * may do so while the image is zoomed in, and whether an upward drag closes it too.
 */
public class FileUtils {

    private static final FileUtils INSTANCE = new FileUtils();

    private boolean dragCloseEnabled = true;
    private boolean dragCloseIgnoreScale = false;
    private boolean upDragCloseEnabled = false;

    public static FileUtils getInstance() {
        return INSTANCE;
    }

    public boolean isDragCloseEnabled() {
        return dragCloseEnabled;
    }

    public boolean isDragCloseIgnoreScale() {
        return dragCloseIgnoreScale;
    }

    public boolean isUpDragCloseEnabled() {
        return upDragCloseEnabled;
    }
}
