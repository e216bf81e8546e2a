/*
 * Holds one contact group's title, notes and ids, and moves them between a Contacts provider
 * cursor, an XML element's attributes and an insert operation builder. ColumnIndices resolves
 * column positions once, so readCursor can then be called for each row without repeating the
 * lookups. The group's own id travels through XML, while systemId is assigned separately through
 * setSystemId; GroupMembershipData uses it to find the provider row.
 */
package com.jalnevo.xshare.file.contact;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.Groups;
import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class ContactGroup
{

    /**
     * Column positions are looked up by name once per cursor; a column the cursor lacks gets -1
     * from getColumnIndex.
     */
    public static class ColumnIndices
    {
        public int titleColumn;
        public int notesColumn;
        public int idColumn;

        public ColumnIndices(Cursor cursor)
        {
            titleColumn = cursor.getColumnIndex(Groups.TITLE);
            idColumn = cursor.getColumnIndex(Groups._ID);
            notesColumn = cursor.getColumnIndex(Groups.NOTES);
        }
    }

    public String title;
    public String notes;
    public String systemId;
    public String id;

    @SuppressWarnings("boxing")
    public void addValues(ContentProviderOperation.Builder builder)
    {
        builder.withValue(Groups.TITLE, title);

        // Notes are added only when non-empty, whereas the title is always set, even when it is
        // null.
        if (!TextUtils.isEmpty(notes))
        {
            builder.withValue(Groups.NOTES, notes);
        }
    }

    public boolean isTitleEmpty()
    {
        return TextUtils.isEmpty(title);
    }

    public void readCursor(Cursor cursor, ColumnIndices indices)
    {
        title = cursor.getString(indices.titleColumn);
        notes = cursor.getString(indices.notesColumn);
        id = cursor.getString(indices.idColumn);
    }

    public void readXml(XmlPullParser parser)
    {
        title = parser.getAttributeValue(null, "x-title");
        notes = parser.getAttributeValue(null, "x-notes");
        id = parser.getAttributeValue(null, "x-id");
    }

    public void setSystemId(String id)
    {
        this.systemId = id;
    }

    public void writeXml(XmlSerializer serializer) throws IOException
    {
        serializer.attribute(null, "x-title", title);

        if (!TextUtils.isEmpty(notes))
        {
            serializer.attribute(null, "x-notes", notes);
        }

        serializer.attribute(null, "x-id", id);
    }

}
