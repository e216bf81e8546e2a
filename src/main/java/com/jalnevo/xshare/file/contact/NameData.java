/*
 * Carries a contact's structured name, phonetic name parts and nickname, reading them from
 * provider cursors or XML attributes and writing them back as XML or as insert operations. Two
 * style tables translate between the provider's integer name styles and the words used in XML,
 * with 0 meaning no style. buildOperations emits up to two inserts, one structured-name row and
 * one nickname row, both tied to a raw contact created earlier in the same batch. The nickname is
 * read through its own cursor call, separate from the structured-name row.
 */
package com.jalnevo.xshare.file.contact;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

@SuppressWarnings("boxing")
public class NameData

{
    /**
     * Word-to-style tables filled in the static block; unknown words and null read back as 0, and
     * an unmapped style is written as "undefined".
     */
    public static final StringIntegerMap NAME_STYLES = new StringIntegerMap();
    public static final StringIntegerMap PHONETIC_STYLES = new StringIntegerMap();

    public String displayName;
    public String familyName;
    public String givenName;
    public String middleName;
    public String phoneticFamilyName;
    public String phoneticGivenName;
    public String phoneticMiddleName;
    public String nickname;
    public String prefix;
    public String suffix;
    public int nameStyle;
    public int phoneticStyle;

    /**
     * id is the index of an earlier operation in the same batch, so the raw contact id is filled
     * from that operation's result when the batch is applied; the returned list may be empty.
     */
    public List<ContentProviderOperation> buildOperations(int id)
    {
        List<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // Only the six plain name parts count here, so a name made of phonetic parts alone
        // produces no structured-name row.
        if (!isNameEmpty())
        {

            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, id).withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);

            if (!TextUtils.isEmpty(displayName))
            {
                builder.withValue(StructuredName.DISPLAY_NAME, displayName);
            }

            if (!TextUtils.isEmpty(givenName))
            {
                builder.withValue(StructuredName.GIVEN_NAME, givenName);
            }

            if (!TextUtils.isEmpty(familyName))
            {
                builder.withValue(StructuredName.FAMILY_NAME, familyName);
            }

            if (!TextUtils.isEmpty(middleName))
            {
                builder.withValue(StructuredName.MIDDLE_NAME, middleName);
            }

            if (!TextUtils.isEmpty(suffix))
            {
                builder.withValue(StructuredName.SUFFIX, suffix);
            }

            if (!TextUtils.isEmpty(prefix))
            {
                builder.withValue(StructuredName.PREFIX, prefix);
            }

            if (!TextUtils.isEmpty(phoneticGivenName))
            {
                builder.withValue(StructuredName.PHONETIC_GIVEN_NAME, phoneticGivenName);
            }

            if (!TextUtils.isEmpty(phoneticFamilyName))
            {
                builder.withValue(StructuredName.PHONETIC_FAMILY_NAME, phoneticFamilyName);
            }

            if (!TextUtils.isEmpty(phoneticMiddleName))
            {
                builder.withValue(StructuredName.PHONETIC_MIDDLE_NAME, phoneticMiddleName);
            }

            // Zero is the "undefined" default of the style tables, so it is left out rather than
            // written.
            if (nameStyle != 0)
            {
                builder.withValue(StructuredName.FULL_NAME_STYLE, nameStyle);
            }

            if (phoneticStyle != 0)
            {
                builder.withValue(StructuredName.PHONETIC_NAME_STYLE, phoneticStyle);
            }

            operations.add(builder.build());
        }

        // The nickname goes into its own Nickname data row with the default type, whether or not a
        // structured name was written.
        if (hasNickname())
        {

            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, id).withValue(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE);

            builder.withValue(Nickname.NAME, nickname);
            builder.withValue(Nickname.TYPE, Nickname.TYPE_DEFAULT);
            operations.add(builder.build());
        }

        return operations;
    }

    public boolean hasNickname()
    {
        return !TextUtils.isEmpty(nickname);
    }

    /**
     * Phonetic parts and the nickname are not checked, so a contact with only a nickname counts as
     * empty here but still gets its nickname row.
     */
    public boolean isNameEmpty()
    {
        return TextUtils.isEmpty(givenName) && TextUtils.isEmpty(familyName) && TextUtils.isEmpty(middleName) && TextUtils.isEmpty(suffix) && TextUtils.isEmpty(prefix) && TextUtils.isEmpty(displayName);
    }

    /**
     * Absent attributes leave fields null, and lookup maps a missing or unknown style word to 0;
     * e.g. name_style="cjk" gives 2, while name_style="xyz" gives 0.
     */
    public void readXml(XmlPullParser parser)
    {
        givenName = parser.getAttributeValue(null, "given");
        familyName = parser.getAttributeValue(null, "family");
        middleName = parser.getAttributeValue(null, "middle");
        suffix = parser.getAttributeValue(null, "suffix");
        prefix = parser.getAttributeValue(null, "prefix");
        phoneticGivenName = parser.getAttributeValue(null, "phonetic_given");
        phoneticFamilyName = parser.getAttributeValue(null, "phonetic_family");
        phoneticMiddleName = parser.getAttributeValue(null, "phonetic_middle");
        nickname = parser.getAttributeValue(null, "nick");
        displayName = parser.getAttributeValue(null, "display");
        nameStyle = NAME_STYLES.lookup(parser.getAttributeValue(null, "name_style"));
        phoneticStyle = PHONETIC_STYLES.lookup(parser.getAttributeValue(null, "phonetic_style"));
    }

    /**
     * Reads only the structured-name columns; nickname is left untouched here and is filled by
     * readNicknameCursor from a separate Nickname row.
     */
    public void readCursor(Cursor cursor)
    {
        displayName = ContactData.getStringByName(cursor, StructuredName.DISPLAY_NAME);
        familyName = ContactData.getStringByName(cursor, StructuredName.FAMILY_NAME);
        givenName = ContactData.getStringByName(cursor, StructuredName.GIVEN_NAME);
        middleName = ContactData.getStringByName(cursor, StructuredName.MIDDLE_NAME);
        phoneticFamilyName = ContactData.getStringByName(cursor, StructuredName.PHONETIC_FAMILY_NAME);
        phoneticGivenName = ContactData.getStringByName(cursor, StructuredName.PHONETIC_GIVEN_NAME);
        phoneticMiddleName = ContactData.getStringByName(cursor, StructuredName.PHONETIC_MIDDLE_NAME);
        prefix = ContactData.getStringByName(cursor, StructuredName.PREFIX);
        suffix = ContactData.getStringByName(cursor, StructuredName.SUFFIX);
        nameStyle = ContactData.getIntColumn(cursor, StructuredName.FULL_NAME_STYLE);
        phoneticStyle = ContactData.getIntColumn(cursor, StructuredName.PHONETIC_NAME_STYLE);
    }

    public void readNicknameCursor(Cursor cursor)
    {
        nickname = ContactData.getStringByName(cursor, Nickname.NAME);
    }

    /**
     * Empty fields are omitted, so readXml gets null for them; each field is read back under the
     * same attribute name written here.
     */
    public void writeXml(XmlSerializer serializer) throws IOException
    {
        if (!TextUtils.isEmpty(displayName))
        {
            serializer.attribute(null, "display", displayName);
        }

        if (!TextUtils.isEmpty(givenName))
        {
            serializer.attribute(null, "given", givenName);
        }

        if (!TextUtils.isEmpty(familyName))
        {
            serializer.attribute(null, "family", familyName);
        }

        if (!TextUtils.isEmpty(middleName))
        {
            serializer.attribute(null, "middle", middleName);
        }

        if (!TextUtils.isEmpty(suffix))
        {
            serializer.attribute(null, "suffix", suffix);
        }

        if (!TextUtils.isEmpty(prefix))
        {
            serializer.attribute(null, "prefix", prefix);
        }

        if (!TextUtils.isEmpty(phoneticGivenName))
        {
            serializer.attribute(null, "phonetic_given", phoneticGivenName);
        }

        if (!TextUtils.isEmpty(phoneticFamilyName))
        {
            serializer.attribute(null, "phonetic_family", phoneticFamilyName);
        }

        if (!TextUtils.isEmpty(phoneticMiddleName))
        {
            serializer.attribute(null, "phonetic_middle", phoneticMiddleName);
        }

        if (!TextUtils.isEmpty(this.nickname))
        {
            serializer.attribute(null, "nick", this.nickname);
        }

        // Style 2 writes "cjk" and reads back as 2; a style with no table entry writes the default
        // key "undefined", which readXml turns into 0.
        if (nameStyle != 0)
        {
            serializer.attribute(null, "name_style", NAME_STYLES.keyOf(nameStyle));
        }

        // The phonetic table holds only 3, 4 and 5, so a phonetic style of 1 or 2 is written as
        // "undefined" and comes back as 0.
        if (phoneticStyle != 0)
        {
            serializer.attribute(null, "phonetic_style", PHONETIC_STYLES.keyOf(phoneticStyle));
        }
    }

    /**
     * Both tables share the "undefined"/0 default, which is not a map entry, so lookup reaches it
     * through the missing-key path.
     */
    static
    {
        NAME_STYLES.put("western", 1);
        NAME_STYLES.put("cjk", 2);
        NAME_STYLES.put("chinese", 3);
        NAME_STYLES.put("japanese", 4);
        NAME_STYLES.put("korean", 5);
        NAME_STYLES.setDefault("undefined", 0);

        // The same number can mean different words in the two tables; e.g. 3 is "chinese" for name
        // styles and "pinyin" for phonetic styles.
        PHONETIC_STYLES.put("japanese", 4);
        PHONETIC_STYLES.put("pinyin", 3);
        PHONETIC_STYLES.put("korean", 5);
        PHONETIC_STYLES.setDefault("undefined", 0);
    }

}
