/*
 * Common base for one contact detail row, such as a phone number or an address, moved between the
 * platform contacts provider and an XML form. Rows come in through readCursor or readXml and go
 * out through appendValues into a provider insert, or through writeXml. The base handles the
 * value, the type code in DATA2 and the custom label in DATA3, and each subclass adds its own
 * columns and attribute names. The TypeMap set by the subclass constructor translates type codes
 * to and from their XML names.
 */
package com.jalnevo.xshare.file.contact;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;

import app.selection.ContactSelection;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public abstract class ContactData {
    public ContactSelection account; //账号
    public String label; //例如 “商务”通讯录
    public int type; //类别 见 public static final int HOME = 1;
    public String value; //数值
    public String rawData;
    public String extra;
    /**
     * Starts as the shared EmptyMap and is replaced in each subclass constructor, so readXml and
     * writeXml always use that subclass's map.
     */
    public TypeMap typeMap;

    public static final TypeMap emptyTypeMap;

    /**
     * Resolves the three shared column positions once per cursor, so readCursor can be called on
     * each row without repeating the name lookups.
     */
    public static class ColumnIndices {

        public int valueIndex;
        public int typeIndex;
        public int labelIndex;

        public ColumnIndices(Cursor cursor) {
            valueIndex = cursor.getColumnIndex(ContactsContract.Data.DATA1);
            typeIndex = cursor.getColumnIndex(ContactsContract.Data.DATA2);
            labelIndex = cursor.getColumnIndex(ContactsContract.Data.DATA3);
        }
    }

    public ContactData() {
        typeMap = emptyTypeMap;
    }

    public static class EmptyMap extends TypeMap {
        public EmptyMap() {
        }

        @Override
        public String formatLabel(int type, String label) {
            return "Label(none)";
        }
    }

    static {
        emptyTypeMap = new EmptyMap();
    }

    /**
     * The column must be in the cursor's projection; its index is looked up again on every call.
     */
    public static int getIntColumn(Cursor cursor, String columnName) {
        final int index = cursor.getColumnIndex(columnName);
        return cursor.getInt(index);
    }

    public static String getStringAt(Cursor cursor, int index) {
        String str = cursor.getString(index);
        // Null and empty both become "", so callers of these helpers never get null.
        if(TextUtils.isEmpty(str))
            str = "";
        return str;
    }

    public static String getStringByName(Cursor cursor, String columnName) {
        return getStringAt(cursor, cursor.getColumnIndex(columnName));
    }

    public boolean appendValues(ContentProviderOperation.Builder builder) {
        builder.withValue(ContactsContract.Data.DATA2, type);
        // A label is stored only for type 0, the provider's custom type; any other type is named
        // by its code alone.
        if(type == 0 && label != null)
            builder.withValue(ContactsContract.Data.DATA3, label);
        // The base always accepts; subclasses return false to skip a row that has no value.
        return true;
    }

    public boolean isValueEmpty() {
        return TextUtils.isEmpty(value);
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == this)
            return true;
        if(!(obj instanceof ContactData))
            return false;
        else {
            ContactData data = (ContactData)obj;
            // Only label, value and type are compared, so account, rawData and extra don't affect
            // equality; TextUtils.equals counts two nulls as equal.
            return TextUtils.equals(label, data.label) && TextUtils.equals(value, data.value) && type == data.type;
        }
    }

    public void readCursor(Cursor cursor, ColumnIndices columnIndices) {
        value = getStringAt(cursor, columnIndices.valueIndex);
        type = cursor.getInt(columnIndices.typeIndex);
        // Unlike value, label is read raw and may be null.
        label = cursor.getString(columnIndices.labelIndex);
    }

    public void readXml(XmlPullParser parser) {
        label = parser.getAttributeValue(null, "x-label");
        String typeStr = parser.getAttributeValue(null, "x-type");
        type = typeMap.getType(typeStr);
    }

    public void setAccount(ContactSelection account) {
        this.account = account;
    }

    @Override
    public int hashCode() {
        // Sums the hashes of the same three fields that equals compares, so equal objects get
        // equal codes.
        int code = 0;
        if(value != null)
            code += value.hashCode();
        code += type;
        if(label != null)
            code += label.hashCode();
        return code;
    }

    public void writeXml(XmlSerializer serializer) throws IOException {
        // x-label holds the map's display text for the type, not the raw label, and readXml loads
        // that text back into label.
        serializer.attribute(null, "x-label",  typeMap.formatLabel(type, label));
        serializer.attribute(null, "x-type",  typeMap.getLabel(type));
    }
}
