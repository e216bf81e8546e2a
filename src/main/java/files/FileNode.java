package files;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.ArrayList;
import java.util.List;

/**
 * One document of a document tree (storage access framework): a file or a folder.
 */
public class FileNode {
    public boolean isDirectory;
    public long length;
    public String name;
    public String documentId;
    /** The document's own uri, under the tree it was reached through. */
    public Uri uri;
    /** Path-like key of the document (its document id), used to give children paths relative to a root. */
    public String path;

    private static final String[] COLUMNS = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_SIZE};

    /** The document a tree or document uri names, or null when it cannot be read. */
    public static FileNode resolve(Uri uri, Context context) {
        Cursor c = null;
        try {
            String id = documentIdOf(uri, context);
            Uri docUri = DocumentsContract.buildDocumentUriUsingTree(uri, id);
            c = context.getContentResolver().query(docUri, COLUMNS, null, null, null);
            if (c != null && c.moveToFirst()) {
                return fromCursor(c, uri);
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    /** The children of the folder the uri names; empty when there are none or they cannot be read. */
    public static Iterable<FileNode> listChildren(Uri uri, Context context) {
        List<FileNode> list = new ArrayList<>();
        Cursor c = null;
        try {
            String id = documentIdOf(uri, context);
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, id);
            c = context.getContentResolver().query(childrenUri, COLUMNS, null, null, null);
            while (c != null && c.moveToNext()) {
                list.add(fromCursor(c, uri));
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    private static String documentIdOf(Uri uri, Context context) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            return DocumentsContract.getDocumentId(uri);
        }
        return DocumentsContract.getTreeDocumentId(uri);
    }

    private static FileNode fromCursor(Cursor c, Uri treeUri) {
        FileNode node = new FileNode();
        node.documentId = c.getString(0);
        node.name = c.getString(1);
        node.isDirectory = DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2));
        node.length = c.isNull(3) ? 0 : c.getLong(3);
        node.uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, node.documentId);
        node.path = node.documentId;
        return node;
    }
}
