package app.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.database.MatrixCursor;
import android.provider.CallLog.Calls;
import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.StringReader;
import java.io.StringWriter;

@RunWith(RobolectricTestRunner.class)
public class CallLogRecordTest {
    @Test
    public void cursorWithoutSomeColumnsWritesAndReadsBack() throws Exception {
        MatrixCursor cursor = new MatrixCursor(new String[]{Calls.NUMBER, Calls.DATE, Calls.TYPE});
        cursor.addRow(new Object[]{"+15550100", 1700000000000L, 2});
        cursor.moveToFirst();
        CallLogRecord record = new CallLogRecord();
        record.readCursor(cursor, new CallLogRecord.CallLogColumns(cursor));
        assertNull(record.values[2]);

        StringWriter out = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(out);
        record.writeXml(serializer);
        serializer.flush();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(out.toString()));
        parser.next();
        assertTrue(CallLogRecord.isCallLogTag(parser.getName()));
        CallLogRecord read = new CallLogRecord();
        read.readXml(parser);
        assertArrayEquals(record.values, read.values);

        ContentValues values = read.buildInsertOperation().resolveValueBackReferences(new ContentProviderResult[0], 0);
        assertEquals(3, values.size());
        assertEquals("2", values.getAsString(Calls.TYPE));
    }

    @Test
    public void callWithNeitherNumberNorDateIsSkipped() {
        CallLogRecord record = new CallLogRecord();
        record.values[2] = "30";
        assertTrue(record.shouldSkip());
        record.values[1] = "1700000000000"; // a hidden number still has its date
        assertFalse(record.shouldSkip());
    }
}
