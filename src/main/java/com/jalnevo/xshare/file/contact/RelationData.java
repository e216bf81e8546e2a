/*
 * Relation row. value is the related person's name, stored in data1 and in the XML attribute
 * "x-name", and the type code says how that person is related.
 */
package com.jalnevo.xshare.file.contact;

import android.content.ContentProviderOperation;
import android.provider.ContactsContract;

import com.jalnevo.xshare.XShareApp;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class RelationData extends ContactData {

    public static final TypeMap typeLabels;

    public RelationData() {
        typeMap = typeLabels;
    }

    @Override
    public boolean appendValues(ContentProviderOperation.Builder builder) {
        // A blank name adds nothing and returns false.
        if(isValueEmpty())
            return false;
        super.appendValues(builder);
        builder.withValue("data1", value);
        return true;
    }

    @Override
    public void readXml(XmlPullParser parser) {
        super.readXml(parser);
        value = parser.getAttributeValue(null, "x-name");
    }

    @Override
    public void writeXml(XmlSerializer serializer) throws IOException {
        super.writeXml(serializer);
        serializer.attribute(null, "x-name", value);
    }

    static {
        // The map pairs each relation's XML name with its provider type code, for example "spouse"
        // with 14. Display labels come from the platform's relation type names, with the stored
        // label used for a custom type.
        typeLabels = new TypeMap() {
            @Override
            public String formatLabel(int type, String label) {
                return String.valueOf(ContactsContract.CommonDataKinds.Relation.getTypeLabel(XShareApp.context.getResources(), type, label));
            }
        };
        typeLabels.put("father", 5);
        typeLabels.put("spouse", 14);
        typeLabels.put("mother", 8);
        typeLabels.put("brother", 2);
        typeLabels.put("parent", 9);
        typeLabels.put("sister", 13);
        typeLabels.put("child", 3);
        typeLabels.put("assistant", 1);
        typeLabels.put("partner", 10);
        typeLabels.put("manager", 7);
        typeLabels.put("do-partner", 4);
        typeLabels.put("friend", 6);
        typeLabels.put("relative", 12);
        typeLabels.put("referred", 11);
    }
}
