/*
 * Company row. value holds the company name; the other fields hold title, department, job
 * description, stock symbol, phonetic name, office location and phonetic style. Each field has its
 * own provider column (data1, then data4 through data10) and its own XML attribute. Empty text
 * fields and a zero phonetic style are left out both when building the provider insert and when
 * writing XML.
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

public class OrganizationData extends ContactData {
    public String department;
    public String jobDescription;
    /** 办公室位置 */
    public String officeLocation;
    public String phoneticName;
    public int phoneticStyle;
    /** 上市公司代码 */
    public String symbol;
    /** 组织职位 */
    public String title;
    public static final TypeMap organizationTypeMap;

    public OrganizationData() {
        typeMap = organizationTypeMap;
    }

    @Override
    public boolean appendValues(ContentProviderOperation.Builder builder) {
        // Because isValueEmpty is overridden below, a row that has a title but no company still
        // passes.
        if(isValueEmpty())
            return false;
        super.appendValues(builder);
        // Each column is set only when it has text, so absent fields stay unset in the insert
        // instead of being stored as empty strings.
        if(!TextUtils.isEmpty(value)) builder.withValue("data1", value);//公司名称
        if(!TextUtils.isEmpty(title)) builder.withValue("data4", title);//公司职位
        if(!TextUtils.isEmpty(department)) builder.withValue("data5", department);
        if(!TextUtils.isEmpty(jobDescription)) builder.withValue("data6", jobDescription);
        if(!TextUtils.isEmpty(symbol)) builder.withValue("data7", symbol);//上市公司代码
        if(!TextUtils.isEmpty(phoneticName)) builder.withValue("data8", phoneticName);//音文公司名称
        if(!TextUtils.isEmpty(officeLocation)) builder.withValue("data9", officeLocation);
        // 0 counts as no phonetic style and is left out.
        if(phoneticStyle != 0)//公司名字的音文类别
            builder.withValue("data10", phoneticStyle);
        return true;
    }

    @Override
    public boolean isValueEmpty() {
        // Either a company name or a title alone is enough to keep the row.
        return TextUtils.isEmpty(value) && TextUtils.isEmpty(title);
    }

    @Override
    public boolean equals(Object obj) {
        boolean flag = super.equals(obj);
        if(!flag)
            return false;
        if(!(obj instanceof OrganizationData))
            return false;
        OrganizationData data = (OrganizationData)obj;
        // Every extra field is compared, and the other object must be OrganizationData.
        return TextUtils.equals(title, data.title) &&
                phoneticStyle == data.phoneticStyle &&
                TextUtils.equals(jobDescription, data.jobDescription) &&
                TextUtils.equals(department, data.department) &&
                TextUtils.equals(symbol, data.symbol) &&
                TextUtils.equals(phoneticName, data.phoneticName) &&
                TextUtils.equals(officeLocation, data.officeLocation);
    }

    @Override
    public void readCursor(Cursor cursor, ColumnIndices columnIndices) {
        super.readCursor(cursor, columnIndices);
        title = getStringByName(cursor, "data4");
        department = getStringByName(cursor, "data5");
        jobDescription = getStringByName(cursor, "data6");
        symbol = getStringByName(cursor, "data7");
        phoneticName = getStringByName(cursor, "data8");
        officeLocation = getStringByName(cursor, "data9");
        // Text columns come back as "" when missing, but data10 must be in the projection because
        // getIntColumn reads it by index.
        phoneticStyle = getIntColumn(cursor, "data10");
    }

    @Override
    public void readXml(XmlPullParser parser) {
        super.readXml(parser);
        value = parser.getAttributeValue(null, "x-company");
        title = parser.getAttributeValue(null, "x-title");
        department = parser.getAttributeValue(null, "x-depart");
        jobDescription = parser.getAttributeValue(null, "x-job");
        symbol = parser.getAttributeValue(null, "x-symbol");
        phoneticName = parser.getAttributeValue(null, "x-pname");
        officeLocation = parser.getAttributeValue(null, "x-office");
        String phoneticStyleStr = parser.getAttributeValue(null, "x-phonetic-style");
        // The phonetic style is stored in XML by name and converted with NameData's phonetic style
        // table, the same table writeXml uses.
        phoneticStyle = NameData.PHONETIC_STYLES.lookup(phoneticStyleStr);
    }

    @Override
    public int hashCode() {
        // Adds the phonetic style and every text field that equals compares, skipping nulls.
        int code = super.hashCode() + phoneticStyle;
        if(title != null) code += title.hashCode();
        if(department != null) code += department.hashCode();
        if(symbol != null) code += symbol.hashCode();
        if(phoneticName != null) code += phoneticName.hashCode();
        if(officeLocation != null) code += officeLocation.hashCode();
        if(jobDescription != null) code += jobDescription.hashCode();
        return code;
    }

    @Override
    public void writeXml(XmlSerializer serializer) throws IOException {
        super.writeXml(serializer);
        // Empty fields are omitted, so readXml gets null for them.
        if(!TextUtils.isEmpty(value)) serializer.attribute(null, "x-company", value);
        if(!TextUtils.isEmpty(title)) serializer.attribute(null, "x-title", title);
        if(!TextUtils.isEmpty(department)) serializer.attribute(null, "x-depart", department);
        if(!TextUtils.isEmpty(jobDescription)) serializer.attribute(null, "x-job", jobDescription);
        if(!TextUtils.isEmpty(symbol)) serializer.attribute(null, "x-symbol", symbol);
        if(!TextUtils.isEmpty(phoneticName)) serializer.attribute(null, "x-pname", phoneticName);
        if(!TextUtils.isEmpty(officeLocation)) serializer.attribute(null, "x-office", officeLocation);
        if(phoneticStyle != 0) serializer.attribute(null, "x-phonetic-style", NameData.PHONETIC_STYLES.keyOf(phoneticStyle));
    }

    static {
        organizationTypeMap = new TypeMap() {
            @Override
            public String formatLabel(int type, String label) {
                // Ignores both arguments and always returns the platform's work label, so every
                // organization row is written with the same x-label whatever its type code.
                return String.valueOf(ContactsContract.CommonDataKinds.Organization.getTypeLabel(XShareApp.context.getResources(), 1, "Work"));
            }
        };
        organizationTypeMap.setDefault("work", 1);
    }
}
