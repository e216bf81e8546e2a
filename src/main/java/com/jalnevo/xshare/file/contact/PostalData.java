/*
 * Postal address row. value is the full formatted address in data1, and street, PO box,
 * neighborhood, city, region, postcode and country sit in data4 through data10. readCursor and
 * readXml fill every field; appendValues and writeXml emit only the non-empty ones, so an address
 * can be stored as free text, as parts, or both. equals and hashCode cover every part.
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

public class PostalData extends ContactData {

    public String city;
    public String country;
    public String neighborhood;
    public String poBox;
    public String postcode;
    public String region;
    public String street;
    public static final TypeMap postalTypeMap;

    public PostalData() {
        typeMap = postalTypeMap;
    }

    @Override
    public boolean appendValues(ContentProviderOperation.Builder builder) {
        // Uses the override below, so an address with a street but no formatted text still gets a
        // row.
        if(isValueEmpty())
            return false;
        super.appendValues(builder);
        // Empty parts are skipped, so the provider row holds only the columns that have text.
        if(!TextUtils.isEmpty(value)) builder.withValue("data1", value);//通讯地址
        if(!TextUtils.isEmpty(street)) builder.withValue("data4", street);//街道
        if(!TextUtils.isEmpty(poBox)) builder.withValue("data5", poBox);//邮政信箱
        if(!TextUtils.isEmpty(neighborhood)) builder.withValue("data6", neighborhood);//邻居
        if(!TextUtils.isEmpty(city)) builder.withValue("data7", city);
        if(!TextUtils.isEmpty(region)) builder.withValue("data8", region);//地区
        if(!TextUtils.isEmpty(postcode)) builder.withValue("data9", postcode);//邮编
        if(!TextUtils.isEmpty(country)) builder.withValue("data10", country);//国家
        return true;
    }

    @Override
    public boolean isValueEmpty() {
        // The row counts as empty only when both the formatted address and the street are empty; a
        // row with only a city, for example, is dropped.
        return TextUtils.isEmpty(value) && TextUtils.isEmpty(street);
    }

    @Override
    public boolean equals(Object obj) {
        boolean flag = super.equals(obj);
        if(!flag)
            return false;
        if(!(obj instanceof PostalData))
            return false;
        PostalData data = (PostalData)obj;
        // Compares every part after the base check and requires both objects to be PostalData.
        return  TextUtils.equals(region, data.region) &&
                TextUtils.equals(poBox, data.poBox) &&
                TextUtils.equals(neighborhood, data.neighborhood) &&
                TextUtils.equals(city, data.city) &&
                TextUtils.equals(country, data.country) &&
                TextUtils.equals(postcode, data.postcode) &&
                TextUtils.equals(street, data.street);
    }

    @Override
    public void readCursor(Cursor cursor, ColumnIndices columnIndices) {
        super.readCursor(cursor, columnIndices);
        street = getStringByName(cursor, "data4");
        poBox = getStringByName(cursor, "data5");
        neighborhood = getStringByName(cursor, "data6");
        city = getStringByName(cursor, "data7");
        region = getStringByName(cursor, "data8");
        postcode = getStringByName(cursor, "data9");
        // getStringByName gives "" for each missing part, never null.
        country = getStringByName(cursor, "data10");
    }

    @Override
    public void readXml(XmlPullParser parser) {
        super.readXml(parser);
        // Attributes missing from the element leave the matching field null.
        value = parser.getAttributeValue(null, "x-address");
        street = parser.getAttributeValue(null, "x-street");
        poBox = parser.getAttributeValue(null, "x-pobox");
        neighborhood = parser.getAttributeValue(null, "x-neighborhood");
        city = parser.getAttributeValue(null, "x-city");
        region = parser.getAttributeValue(null, "x-region");
        postcode = parser.getAttributeValue(null, "x-postcode");
        country = parser.getAttributeValue(null, "x-country");
    }

    @Override
    public int hashCode() {
        // Adds the hash of each part that equals compares, skipping nulls.
        int code = super.hashCode();
        if(street != null) code += street.hashCode();
        if(country != null) code += country.hashCode();
        if(postcode != null) code += postcode.hashCode();
        if(region != null) code += region.hashCode();
        if(city != null) code += city.hashCode();
        if(neighborhood != null) code += neighborhood.hashCode();
        if(poBox != null) code += poBox.hashCode();
        return code;
    }

    @Override
    public void writeXml(XmlSerializer serializer) throws IOException {
        super.writeXml(serializer);
        // Empty parts are left out, so reading this XML back leaves them null.
        if(!TextUtils.isEmpty(value)) serializer.attribute(null, "x-address", value);
        if(!TextUtils.isEmpty(street)) serializer.attribute(null, "x-street", street);
        if(!TextUtils.isEmpty(poBox)) serializer.attribute(null, "x-pobox", poBox);
        if(!TextUtils.isEmpty(neighborhood)) serializer.attribute(null, "x-neighborhood", neighborhood);
        if(!TextUtils.isEmpty(city)) serializer.attribute(null, "x-city", city);
        if(!TextUtils.isEmpty(region)) serializer.attribute(null, "x-region", region);
        if(!TextUtils.isEmpty(postcode)) serializer.attribute(null, "x-postcode", postcode);
        if(!TextUtils.isEmpty(country)) serializer.attribute(null, "x-country", country);
    }

    static {
        // Type labels come from the platform's postal type names, with the stored label shown for
        // a custom type; the map pairs home, work and other with codes 1, 2 and 3.
        postalTypeMap = new TypeMap() {
            @Override
            public String formatLabel(int type, String label) {
                return String.valueOf(ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(XShareApp.context.getResources(), type, label));
            }
        };
        postalTypeMap.put("home", 1);
        postalTypeMap.put("work", 2);
        postalTypeMap.put("other", 3);
    }
}
