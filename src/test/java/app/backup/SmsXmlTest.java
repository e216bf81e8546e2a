package app.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.StringReader;
import java.io.StringWriter;

@RunWith(RobolectricTestRunner.class)
public class SmsXmlTest {
    @Test
    public void writtenMessageReadsBackWithBodyAndAttributes() throws Exception {
        SmsXml sms = new SmsXml();
        sms.values[0] = "1700000000000";
        sms.values[2] = "+15550100";
        sms.body = "héllo <b>&</b>";
        StringWriter out = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(out);
        sms.writeXml(serializer);
        serializer.flush();

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(out.toString()));
        parser.next();
        assertTrue(SmsXml.isSmsTag(parser.getName()));
        SmsXml read = new SmsXml();
        read.readXml(parser);
        assertArrayEquals(sms.values, read.values);
        assertEquals(sms.body, read.body);
        assertFalse(read.hasNoContent());
    }

    @Test
    public void messageWithoutBodyIsEmpty() {
        SmsXml sms = new SmsXml();
        sms.values[2] = "+15550100";
        assertTrue(sms.hasNoContent());
    }
}
