/*
 * Holds a contact photo as raw bytes, read from the provider's photo blob and carried in XML as
 * Base64 text inside the element. Emptiness is judged by the bytes alone, and equality and hashing
 * add the photo to the base comparison.
 */
package com.jalnevo.xshare.file.contact;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class PhotoData extends ContactData
{

    public byte[] photoBytes;

    @SuppressWarnings("boxing")
    @Override
    public boolean appendValues(ContentProviderOperation.Builder builder)
    {
        if (isValueEmpty())
        {
            return false;
        }

        builder.withValue(Photo.PHOTO, photoBytes);

        return true;
    }

    @Override
    public boolean isValueEmpty()
    {
        return photoBytes == null || photoBytes.length == 0;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (super.equals(obj) && obj instanceof PhotoData)
        {
            return Arrays.equals(photoBytes, ((PhotoData) obj).photoBytes);
        }

        return false;
    }

    @Override
    public void readCursor(Cursor cursor, ContactData.ColumnIndices indices)
    {
        super.readCursor(cursor, indices);

        // The photo column is found by name on each call rather than through the shared indices.
        photoBytes = cursor.getBlob(cursor.getColumnIndex(Photo.PHOTO));
    }

    @Override
    public void readXml(XmlPullParser parser)
    {
        super.readXml(parser);

        // The photo is stored as Base64 text inside the element
        try
        {
            // nextText must come after the attribute reads because it moves the parser past the
            // content to the end tag; a read or parse error leaves photoBytes unchanged.
            String text = parser.nextText();

            if (!TextUtils.isEmpty(text))
            {
                photoBytes = Base64.decode(text, Base64.NO_WRAP);
            }
        }
        catch (IOException e)
        {
        }
        catch (XmlPullParserException e)
        {
        }
    }

    @Override
    public int hashCode()
    {
        int hashCode = super.hashCode();

        if (photoBytes != null)
        {
            // Adding the length stays consistent with equals, since arrays that are equal under
            // Arrays.equals have equal lengths.
            hashCode += photoBytes.length;
        }

        return hashCode;
    }

    @Override
    public void writeXml(XmlSerializer serializer) throws IOException
    {
        super.writeXml(serializer);

        // The text comes after super's attributes because a serializer accepts attributes only
        // before element content.
        if (!isValueEmpty())
        {
            serializer.text(Base64.encodeToString(photoBytes, Base64.NO_WRAP));
        }
    }
}
