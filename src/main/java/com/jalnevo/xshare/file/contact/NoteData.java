/*
 * Stores a contact's note text in the value field, exchanging it with XML through the x-note
 * attribute and writing it to the provider's note column when a data insert is built.
 */
package com.jalnevo.xshare.file.contact;

import android.content.ContentProviderOperation;
import android.provider.ContactsContract.CommonDataKinds.Note;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class NoteData extends ContactData
{
    @Override
    public boolean appendValues(ContentProviderOperation.Builder builder)
    {
        // Returning false tells the caller that no note value was added.
        if (isValueEmpty())
        {
            return false;
        }

        builder.withValue(Note.NOTE, this.value);

        return true;
    }

    @Override
    public void readXml(XmlPullParser parser)
    {
        super.readXml(parser);
        value = parser.getAttributeValue(null, "x-note");
    }

    @Override
    public void writeXml(XmlSerializer serializer) throws IOException
    {
        super.writeXml(serializer);

        serializer.attribute(null, "x-note", this.value);
    }
}
