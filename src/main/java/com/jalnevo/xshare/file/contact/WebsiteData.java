/*
 * Represents a contact's website URL, kept in value and carried in XML as x-url, with its kind
 * looked up in a table of seven named types shared by every instance.
 */
package com.jalnevo.xshare.file.contact;

import android.content.ContentProviderOperation;
import android.content.res.Resources;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Website;

import com.jalnevo.xshare.XShareApp;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class WebsiteData extends ContactData
{
    public static final TypeMap TYPES = new TypeMap()
    {

        @Override
        public String formatLabel(int type, String label)
        {

            // Resources are fetched from the application context on each call, so that context
            // must be set before any label is formatted.
            Resources res = XShareApp.context.getResources();

            // Website labels are taken from the IM type labels
            if (type == 4)
            {
                // Code 4 is the "home" entry of TYPES, so a home website shows the IM Home label.
                return String.valueOf(Im.getTypeLabel(res, Im.TYPE_HOME, "Home"));
            }
            else if (type == 5)
            {
                return String.valueOf(Im.getTypeLabel(res, Im.TYPE_WORK, "Work"));
            }
            else
            {
                // Every code other than 4 and 5, including blog, ftp, profile and home-page, falls
                // back to the Other label; the label argument is never used.
                return String.valueOf(Im.getTypeLabel(res, Im.TYPE_OTHER, "Other"));
            }
        }

    };

    public WebsiteData()
    {
        super();

        typeMap = TYPES;
    }

    @SuppressWarnings("boxing")
    @Override
    public boolean appendValues(ContentProviderOperation.Builder builder)
    {
        if (isValueEmpty())
        {
            return false;
        }

        // Base values are appended before the URL, and only once the empty check has passed.
        super.appendValues(builder);
        builder.withValue(Website.URL, value);

        return true;
    }

    @Override
    public void readXml(XmlPullParser parser)
    {
        super.readXml(parser);
        value = parser.getAttributeValue(null, "x-url");
    }

    @Override
    public void writeXml(XmlSerializer serializer) throws IOException
    {
        super.writeXml(serializer);
        serializer.attribute(null, "x-url", value);
    }

    static
    {
        TYPES.put("home", 4);
        TYPES.put("work", 5);
        TYPES.put("home-page", 1);
        TYPES.put("profile", 3);
        TYPES.put("ftp", 6);
        TYPES.put("blog", 2);
        TYPES.put("other", 7);
    }

}
