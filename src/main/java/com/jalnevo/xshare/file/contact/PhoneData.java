/*
 * Phone number row. The number is the value, stored in data1 and in the XML attribute "x-cell".
 * The type map gives each of twenty phone kinds a short XML name, so a work fax goes out as
 * "fax-w" and comes back as code 4.
 */
package com.jalnevo.xshare.file.contact;

import android.content.ContentProviderOperation;
import android.provider.ContactsContract;

import com.jalnevo.xshare.XShareApp;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class PhoneData extends ContactData {

    public static final TypeMap typeLabels;

    public PhoneData() {
        typeMap = typeLabels;
    }

    @Override
    public boolean appendValues(ContentProviderOperation.Builder builder) {
        // A blank number adds no row and returns false.
        if(isValueEmpty())
            return false;
        super.appendValues(builder);
        builder.withValue("data1", value);
        return true;
    }

    @Override
    public void readXml(XmlPullParser parser) {
        super.readXml(parser);
        value = parser.getAttributeValue(null, "x-cell");
    }

    @Override
    public void writeXml(XmlSerializer serializer) throws IOException {
        super.writeXml(serializer);
        serializer.attribute(null, "x-cell", value);
    }

    static {
        // formatLabel passes the stored label, so a custom type shows the user's own text and the
        // other types show the platform's phone names. XShareApp.context must be set before it is
        // called.
        typeLabels = new TypeMap() {
            @Override
            public String formatLabel(int type, String label) {
                return String.valueOf(ContactsContract.CommonDataKinds.Phone.getTypeLabel(XShareApp.context.getResources(), type, label));
            }
        };
        typeLabels.put("home", 1);
        typeLabels.put("mob", 2);
        typeLabels.put("work", 3);
        typeLabels.put("fax-w", 4);
        typeLabels.put("fax", 5);
        typeLabels.put("pager", 6);
        typeLabels.put("other", 7);
        typeLabels.put("callback", 8);
        typeLabels.put("car", 9);
        typeLabels.put("company", 10);
        typeLabels.put("isdn", 11);
        typeLabels.put("main", 12);
        typeLabels.put("fax-o", 13);
        typeLabels.put("radio", 14);
        typeLabels.put("telex", 15);
        typeLabels.put("tty", 16);
        typeLabels.put("mob-w", 17);
        typeLabels.put("pager-w", 18);
        typeLabels.put("ast", 19);
        typeLabels.put("mms", 20);
    }
}
