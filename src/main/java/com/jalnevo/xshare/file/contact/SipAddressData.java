/*
 * Represents a contact's SIP address, kept in value and carried in XML as x-address, with home,
 * work and other types mapped through the shared TYPES table.
 */
package com.jalnevo.xshare.file.contact;

import android.content.ContentProviderOperation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;

import com.jalnevo.xshare.XShareApp;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class SipAddressData extends ContactData
{
    /**
     * One table shared by every instance; its display labels come from the platform's SIP address
     * type labels, resolved through the application context's resources.
     */
    public static final TypeMap TYPES = new TypeMap()
    {

        @Override
        public String formatLabel(int type, String label)
        {
            return String.valueOf(SipAddress.getTypeLabel(XShareApp.context.getResources(), type, label));
        }

    };

    public SipAddressData()
    {
        super();

        typeMap = TYPES;
    }

    @SuppressWarnings("boxing")
    @Override
    public boolean appendValues(ContentProviderOperation.Builder builder)
    {
        // An empty value returns before the base class appends anything, so an entry without an
        // address adds nothing to the builder.
        if (isValueEmpty())
        {
            return false;
        }

        super.appendValues(builder);
        builder.withValue(SipAddress.SIP_ADDRESS, value);

        return true;
    }

    @Override
    public void readXml(XmlPullParser parser)
    {
        super.readXml(parser);
        value = parser.getAttributeValue(null, "x-address");
    }

    @Override
    public void writeXml(XmlSerializer serializer) throws IOException
    {
        super.writeXml(serializer);

        serializer.attribute(null, "x-address", value);
    }

    static
    {
        TYPES.put("home", 1);
        TYPES.put("work", 2);
        TYPES.put("other", 3);
    }

}
