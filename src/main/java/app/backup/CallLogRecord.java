/*
 * Converts one call between a Calls provider row, an X-CALL element and an insert operation, with
 * values as the shared state indexed like callColumns. On backup, CallLogColumns resolves the
 * cursor's indexes once, then readCursor runs per row and writeXml writes each row out. On
 * restore, readXml fills values, shouldSkip filters, and buildInsertOperation makes the insert.
 */
package app.backup;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * One call of call-log.xcf, an X-CALL element with one "x-" attribute per column.
 */
public class CallLogRecord {
    /**
     * Order must match xmlAttributeNames: index i in values maps column callColumns[i] to attribute
     * xmlAttributeNames[i].
     */
    public static final String[] callColumns = new String[]{
            Calls.NUMBER,
            Calls.DATE,
            Calls.DURATION,
            Calls.TYPE,
            Calls.NEW,
            Calls.IS_READ,
            Calls.CACHED_NAME,
            Calls.CACHED_NUMBER_TYPE,
            Calls.CACHED_NUMBER_LABEL,
            Calls.NUMBER_PRESENTATION,
    };

    public static final String[] xmlAttributeNames = new String[]{
            "x-number",
            "x-date",
            "x-duration",
            "x-type",
            "x-new",
            "x-is_read",
            "x-name",
            "x-numbertype",
            "x-numberlabel",
            "x-presentation",
    };

    public static class CallLogColumns {
        /** One slot per entry in callColumns, -1 where the cursor lacks the column. */
        public int[] columnIndexes = new int[callColumns.length];

        public CallLogColumns(Cursor cursor) {
            // Resolved once per cursor, so each row's readCursor only looks indexes up in the
            // array.
            for (int index = 0; index < columnIndexes.length; index++)
                columnIndexes[index] = cursor.getColumnIndex(callColumns[index]);
        }
    }

    public String[] values = new String[callColumns.length];

    public static boolean isCallLogTag(String tag) {
        return TextUtils.equals(tag, "X-CALL");
    }

    public void readCursor(Cursor cursor, CallLogColumns columns) {
        for (int ii = 0; ii < values.length; ii++) {
            int index = columns.columnIndexes[ii];
            // Every column is read as a string, so numbers such as date and duration travel as
            // text.
            values[ii] = index < 0 ? null : cursor.getString(index);
        }
    }

    public void writeXml(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "X-CALL");
        for (int ii = 0; ii < values.length; ii++) {
            // A null slot writes no attribute, so readXml leaves that slot null on restore.
            if (values[ii] != null)
                serializer.attribute(null, xmlAttributeNames[ii], values[ii]);
        }
        serializer.endTag(null, "X-CALL");
    }

    public void readXml(XmlPullParser parser) {
        // Attributes with no match in xmlAttributeNames are ignored. If an attribute repeats, the
        // last value wins.
        for (int ii = 0; ii < parser.getAttributeCount(); ii++) {
            String attributeName = parser.getAttributeName(ii);
            for (int jj = 0; jj < xmlAttributeNames.length; jj++) {
                if (TextUtils.equals(xmlAttributeNames[jj], attributeName))
                    values[jj] = parser.getAttributeValue(ii);
            }
        }
    }

    /** A call with neither number nor date tells nothing and is not restored. */
    public boolean shouldSkip() {
        // Slots 0 and 1 are NUMBER and DATE in callColumns.
        return TextUtils.isEmpty(values[0]) && TextUtils.isEmpty(values[1]);
    }

    public ContentProviderOperation buildInsertOperation() {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Calls.CONTENT_URI);
        for (int ii = 0; ii < values.length; ii++) {
            // Empty values are left out, so the provider applies its own defaults.
            if (!TextUtils.isEmpty(values[ii]))
                builder.withValue(callColumns[ii], values[ii]);
        }
        // Yield points let a long batch of call inserts give way between operations.
        builder.withYieldAllowed(true);
        return builder.build();
    }
}
