/*
 * Holds one SMS message as nine column values plus a body, and converts it between the SMS content
 * provider and an X-SMS XML element. smsColumns and xmlAttributeNames are parallel arrays, so each
 * index maps a provider column to its XML attribute name, and values uses the same indexing. Data
 * comes in through readCursor or readXml and goes out through writeXml or buildInsertOperation. In
 * the XML, the body is stored as the element text in Base64 of its UTF-8 bytes.
 */
package app.backup;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.Telephony.Sms;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class SmsXml {
    public static final String[] smsColumns=new String[]{
            Sms.DATE,
            Sms.TYPE,
            Sms.ADDRESS,
            Sms.STATUS,
            Sms.DATE_SENT,
            Sms.PROTOCOL,
            Sms.SUBJECT,
            Sms.SEEN,
            Sms.READ,
    };

    public static final String[] xmlAttributeNames=new String[]{
            "x-date",
            "x-type",
            "x-address",
            "x-status",
            "x-date_sent",
            "x-protocol",
            "x-subject",
            "x-seen",
            "x-read",
    };

    public static class ColumnIndexes {
        public int bodyIndex;
        /**
         * The array is sized from getColumns so its positions line up with values. A column the
         * cursor lacks gets -1 from getColumnIndex.
         */
        public int[] columnIndexes=new int[SmsXml.getColumns ().length];

        public ColumnIndexes(Cursor cursor) {
            for (int index=0; index < columnIndexes.length; index++)
                columnIndexes[index]=cursor.getColumnIndex ( getColumns ()[index] );
            bodyIndex=cursor.getColumnIndex ( Sms.BODY );
        }
    }


    /**
     * 値
     */
    public String[] values=new String[smsColumns.length];
    public String body;

    public SmsXml() {
        Arrays.fill ( values, null );
    }

    public static String[] getColumns() {
        return smsColumns;
    }


    /**
     * タグがSMSかチェック
     */
    public static boolean isSmsTag(String tag) {
        return TextUtils.equals ( tag, "X-SMS" );
    }

    public ContentProviderOperation buildInsertOperation() {
        ContentProviderOperation.Builder builder=ContentProviderOperation.newInsert ( Sms.CONTENT_URI );
        for (int ii=0; ii < values.length; ii++) {
            // Null or empty values are left out of the insert, and the body is added only when it
            // is not null.
            if (!TextUtils.isEmpty ( values[ii] ))
                builder.withValue ( smsColumns[ii], values[ii] );
        }
        if (body != null)
            builder.withValue ( Sms.BODY, body );
        // Allowing a yield lets a batch of many SMS inserts give up the provider transaction
        // between operations.
        builder.withYieldAllowed ( true );
        return builder.build ();
    }

    /**
     * Returns true when the body is null or when all nine values are empty. A message with a body
     * but no other values therefore also counts as having no content.
     */
    public boolean hasNoContent() {
        if (body == null)
            return true;
        for (String v : values) {
            if (!TextUtils.isEmpty ( v ))
                return false;
        }
        return true;
    }

    public void readCursor(Cursor cursor, ColumnIndexes columnIndexes) {
        for (int ii=0; ii < values.length; ii++)
            values[ii]=cursor.getString ( columnIndexes.columnIndexes[ii] );
        body=cursor.getString ( columnIndexes.bodyIndex );
    }

    public void readXml(XmlPullParser parser) {
        // 属性を登録
        for (int ii=0; ii < parser.getAttributeCount (); ii++) {
            String attributeName=parser.getAttributeName ( ii );
            // Attributes that are not in xmlAttributeNames are ignored, and if an attribute name
            // repeats, the last value wins.
            for (int jj=0; jj < xmlAttributeNames.length; jj++) {
                if (TextUtils.equals ( xmlAttributeNames[jj], attributeName ))
                    values[jj]=parser.getAttributeValue ( ii );
            }
        }

        // Body
        try {
            // nextText reads the element text and leaves the parser on the X-SMS end tag. Any
            // failure in reading or decoding leaves body as it was, null for a new object.
            String encoded=parser.nextText ();
            byte[] bytes=Base64.decode ( encoded, Base64.DEFAULT );
            body=new String ( bytes, StandardCharsets.UTF_8 );
        } catch (Exception e) {
            // ignore
        }
    }

    public void writeXml(XmlSerializer serializer) throws IOException {
        // 属性
        serializer.startTag ( null, "X-SMS" );
        for (int ii=0; ii < values.length; ii++) {
            // Only null values are skipped here, so an empty string is still written as an
            // attribute.
            if (values[ii] != null)
                serializer.attribute ( null, xmlAttributeNames[ii], values[ii] );
        }

        // Body
        if (body != null) {
            // NO_WRAP keeps the Base64 text on one line, and readXml decodes it with DEFAULT,
            // which accepts that form.
            serializer.text ( Base64.encodeToString ( body.getBytes ( StandardCharsets.UTF_8 ), Base64.NO_WRAP ) );
        }

        // 終了
        serializer.endTag ( null, "X-SMS" );
    }
}
