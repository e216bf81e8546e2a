/*
 * Email address row. The address is the value, stored in the provider's email data column and in
 * the XML attribute "x-email"; the base class handles the type through the shared map below.
 */
package com.jalnevo.xshare.file.contact;

import android.content.ContentProviderOperation;
import android.provider.ContactsContract;

import com.jalnevo.xshare.XShareApp;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class EmailData extends ContactData {

    public static final TypeMap typeLabels;

    public EmailData() {
        typeMap = typeLabels;
    }

    @Override
    public boolean appendValues(ContentProviderOperation.Builder builder) {
        // An empty address returns false and adds nothing to the builder, so no row is written for
        // it.
        if(isValueEmpty())
            return false;
        super.appendValues(builder);
        builder.withValue(ContactsContract.CommonDataKinds.Email.DATA, value);
        return true;
    }

    @Override
    public void readXml(XmlPullParser parser) {
        super.readXml(parser);
        value = parser.getAttributeValue(null, "x-email");
    }

    @Override
    public void writeXml(XmlSerializer serializer) throws IOException {
        super.writeXml(serializer);
        serializer.attribute(null, "x-email", value);
    }

    static {
        // Display text comes from the platform's email type labels, so XShareApp.context must be
        // set before any writeXml call. The entries pair XML type names with the codes kept in
        // DATA2, for example "mob" with 4.
        typeLabels = new TypeMap() {
            @Override
            public String formatLabel(int type, String label) {
                return String.valueOf(ContactsContract.CommonDataKinds.Email.getTypeLabel(XShareApp.context.getResources(), type, label));
            }
        };
        typeLabels.put("home", 1);
        typeLabels.put("work", 2);
        typeLabels.put("mob", 4);
        typeLabels.put("other", 3);
    }
}
