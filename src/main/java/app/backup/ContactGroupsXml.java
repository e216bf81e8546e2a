/*
 * Backs up and restores the device's contact groups as XML. writeGroups reads every row of the
 * contacts Groups table and writes each one as an X-GROUP element inside a single X-Groups
 * element. parseGroups reads such a section back and keeps only groups that have a title.
 * createGroups then inserts the parsed groups in one batch and stores the new row ids on them.
 * parseGroups must be called after the parser has moved past the X-Groups start tag, because it
 * returns at the matching end tag.
 */
package app.backup;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.jalnevo.xshare.file.contact.ContactGroup;

public class ContactGroupsXml {

    /**
     * タグがグループかチェック
     */
    public static boolean isGroupsTag(String tag) {
        return TextUtils.equals ( tag, "X-Groups" );
    }

    /**
     * タグがグループ要素かチェック
     */
    public static boolean isGroupTag(String tag) {
        return TextUtils.equals ( tag, "X-GROUP" );
    }

    public static void writeGroups(ContentResolver resolver, XmlSerializer serializer) throws IOException {
        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;
        Cursor cursor = resolver.query ( ContactsContract.Groups.CONTENT_URI,
                null, selection, selectionArgs, sortOrder );
        // A null cursor means nothing is written at all, not even an empty X-Groups element.
        if (cursor == null)
            return;

        serializer.startTag ( null, "X-Groups" );
        try {
            // Column positions are looked up once from the cursor and reused for every row.
            ContactGroup.ColumnIndices columnIndices = new ContactGroup.ColumnIndices ( cursor );
            while (cursor.moveToNext()) {
                ContactGroup contactGroup = new ContactGroup();
                contactGroup.readCursor ( cursor, columnIndices );
                serializer.startTag ( null, "X-GROUP" );
                contactGroup.writeXml ( serializer );
                serializer.endTag ( null, "X-GROUP" );
            }
        } finally {
            // The cursor is closed even when the serializer throws, but in that case the closing
            // X-Groups tag is never written.
            cursor.close ();
        }

        serializer.endTag ( null, "X-Groups" );
    }

    public static List<ContactGroup> parseGroups(XmlPullParser parser) throws IOException, XmlPullParserException {
        List<ContactGroup> groups = new ArrayList<> ();
        while (true) {
            int event = parser.next ();
            // Only the X-Groups end tag ends the loop, so nested X-GROUP end tags and any other
            // elements are passed over.
            if (event == XmlPullParser.END_TAG) {
                if (isGroupsTag ( parser.getName () ))
                    break;
            } else if (event == XmlPullParser.START_TAG) {
                if (isGroupTag ( parser.getName () )) {
                    ContactGroup contactGroup = new ContactGroup ();
                    contactGroup.readXml ( parser );
                    // Groups whose title is empty are dropped and never reach createGroups.
                    if (!contactGroup.isTitleEmpty ())
                        groups.add ( contactGroup );
                }
            }
        }
        return groups;
    }

    /**
     * グループを作成
     *
     * @param contactGroups グループリスト
     * @param resolver      ContentResolver
     * @return 作成できたグループ
     */
    public static List<ContactGroup> createGroups(List<ContactGroup> contactGroups, ContentResolver resolver) {
        ArrayList<ContentProviderOperation> operations = new ArrayList<> ();
        // One insert is built per group in list order, so operation i belongs to
        // contactGroups.get(i).
        for (ContactGroup contactGroup : contactGroups) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert ( ContactsContract.Groups.CONTENT_URI );
            contactGroup.addValues ( builder );
            ContentProviderOperation operation = builder.build ();
            operations.add ( operation );
        }

        try {
            ContentProviderResult[] results = resolver.applyBatch ( ContactsContract.AUTHORITY, operations );
            // Ids are assigned only when there is one result per group. For example, three groups
            // produce three results, and a result uri ending in /groups/17 gives system id "17".
            if (results.length == contactGroups.size()) {
                for (int i = 0; i < results.length; i++) {
                    ContentProviderResult result = results[i];
                    ContactGroup contactGroup = contactGroups.get ( i );
                    contactGroup.setSystemId ( result.uri.getLastPathSegment () );
                }
                // The same list is returned, now carrying the system ids.
                return contactGroups;
            }
        } catch (OperationApplicationException | RemoteException e) {
            // ignore
        }
        // An empty list is returned when the batch throws or the result count differs from the
        // number of groups.
        return new LinkedList<> ();
    }

}
