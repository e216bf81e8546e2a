package viewmodel;

import com.jalnevo.xshare.XShareApp;

/**
 * One step of the storage browser's path: the text shown in the breadcrumb bar and the path it
 * lists, which is an absolute path, a document uri or a page scheme ("vol:", "inbox:", "pri30:",
 * "recent:", "tree:", "doc:").
 */
public class PathItem {

    public String name;
    public int titleRes;
    public String scheme;

    public static PathItem of(int titleRes, String path) {
        PathItem item = new PathItem();
        item.titleRes = titleRes;
        item.scheme = path;
        return item;
    }

    public static PathItem create(int titleRes, String path) {
        return of(titleRes, path);
    }

    public String getName() {
        if (name == null && titleRes != 0 && XShareApp.context != null) {
            return XShareApp.context.getString(titleRes);
        }
        return name;
    }
}
