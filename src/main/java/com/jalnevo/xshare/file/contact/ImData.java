/*
 * Instant messaging account row. Besides the base value, type and label, it carries a protocol
 * code in data5 and, for a protocol outside the fixed list, that protocol's name in data6.
 * protocolMap translates codes to and from XML names, and imTypeMap handles the home, work and
 * other types.
 */
package com.jalnevo.xshare.file.contact;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.jalnevo.xshare.XShareApp;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class ImData extends ContactData {
    public static final StringIntegerMap protocolMap;
    public static final TypeMap imTypeMap;
    /**
     * A code from protocolMap; -1 marks a custom protocol whose name is held in protocolLabel.
     */
    public int protocol;
    public String protocolLabel;// 协议类型标签

    @Override
    public boolean appendValues(ContentProviderOperation.Builder builder) {
        if(isValueEmpty())
            return false;
        super.appendValues(builder);
        builder.withValue("data1", value);
        builder.withValue("data5", protocol);
        // The name column is written only for a custom protocol; for a listed one such as "qq"
        // (4), only data5 is set.
        if(protocol == -1 && protocolLabel != null)// 未定义的协议显示协议名称
            builder.withValue("data6", protocolLabel);
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        boolean flag = super.equals(obj);
        if(!flag)
            return false;
        if(!(obj instanceof ImData))
            return false;
        ImData data = (ImData)obj;
        // Adds the protocol fields to the base comparison and requires both objects to be ImData.
        return TextUtils.equals(protocolLabel, data.protocolLabel) && protocol == data.protocol;
    }

    @Override
    public void readCursor(Cursor cursor, ColumnIndices columnIndices) {
        super.readCursor(cursor, columnIndices);
        protocol = getIntColumn(cursor, "data5");
        // getStringByName turns a missing name into "", never null.
        protocolLabel = getStringByName(cursor, "data6");
    }

    @Override
    public void readXml(XmlPullParser parser) {
        super.readXml(parser);
        value = parser.getAttributeValue(null, "x-pro");
        // The protocol name in x-pro-type is mapped to its code through protocolMap, where
        // "x-custom" is registered with -1.
        protocol = protocolMap.lookup(parser.getAttributeValue(null, "x-pro-type"));
        protocolLabel = parser.getAttributeValue(null, "x-pro-label");
    }

    @Override
    public int hashCode() {
        // Adds the same protocol fields that equals compares to the base code.
        int code = super.hashCode() + protocol;
        if(protocolLabel != null)
            code += protocolLabel.hashCode();
        return code;
    }

    @Override
    public void writeXml(XmlSerializer serializer) throws IOException {
        super.writeXml(serializer);
        serializer.attribute(null, "x-pro", value);
        serializer.attribute(null, "x-pro-type", protocolMap.keyOf(protocol));
        // The platform label gives the stock name for a listed protocol and, for -1, the stored
        // custom name.
        serializer.attribute(null, "x-pro-label", String.valueOf(ContactsContract.CommonDataKinds.Im.getProtocolLabel(XShareApp.context.getResources(), protocol, protocolLabel)));
    }

    public ImData() {
        typeMap = imTypeMap;
    }

    static {
        protocolMap = new StringIntegerMap();
        protocolMap.put("aim", 0);
        protocolMap.put("icq", 6);
        protocolMap.put("qq", 4);
        protocolMap.put("g-talk", 5);
        protocolMap.put("jabber", 7);
        protocolMap.put("msn", 1);
        protocolMap.put("yahoo", 2);
        protocolMap.put("skype", 3);
        protocolMap.put("net-meeting", 8);
        protocolMap.setDefault("x-custom", -1);
        imTypeMap = new TypeMap() {
            @Override
            public String formatLabel(int type, String label) {
                return String.valueOf(ContactsContract.CommonDataKinds.Im.getTypeLabel(XShareApp.context.getResources(), type, label));
            }
        };
        imTypeMap.put("home", 1);
        imTypeMap.put("work", 2);
        imTypeMap.put("other", 3);
    }
}
