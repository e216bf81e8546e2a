/*
 * Contact event row, such as a birthday or an anniversary. The date text is the value, kept in
 * column data1 and in the XML attribute "x-date".
 */
package com.jalnevo.xshare.file.contact;

import android.content.ContentProviderOperation;
import android.provider.ContactsContract;

import com.jalnevo.xshare.XShareApp;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class EventData extends ContactData {
    public static final TypeMap typeLabels;

    public EventData() {
        typeMap = typeLabels;
    }

    @Override
    public boolean appendValues(ContentProviderOperation.Builder builder) {
        // With no date there is no provider row, and the caller sees false.
        if(isValueEmpty())
            return false;
        super.appendValues(builder);
        builder.withValue("data1", value);
        return true;
    }

    @Override
    public void readXml(XmlPullParser parser) {
        super.readXml(parser);
        value = parser.getAttributeValue(null, "x-date");
    }

    @Override
    public void writeXml(XmlSerializer serializer) throws IOException {
        super.writeXml(serializer);
        serializer.attribute(null, "x-date", value);
    }

    static {
        // Labels come from the platform's event type names. The map pairs XML names with type
        // codes, so a birthday is written as "birthday" and read back as 3.
        typeLabels = new TypeMap() {
            @Override
            public String formatLabel(int type, String label) {
                return String.valueOf(ContactsContract.CommonDataKinds.Event.getTypeLabel(XShareApp.context.getResources(), type, label));
            }
        };
        typeLabels.put("anniversary", 1);
        typeLabels.put("birthday", 3);
        typeLabels.put("other", 2);
    }
}
