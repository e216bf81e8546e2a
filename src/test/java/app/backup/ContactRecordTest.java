package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.RawContacts;
import android.util.Xml;

import app.selection.ContactSelection;

import com.jalnevo.xshare.file.contact.ContactGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactRecordTest {
    @Test
    public void readXmlStopsOnItsEndTagAndBuildsRowsAfterTheRawContact() throws Exception {
        String xml = "<X-CONTACT x-starred='1' x-photo='p.jpg' given='Ann'>"
                + "<X-PHONE x-type='x-custom' x-label='Boat' x-cell='123'/>"
                + "<X-UNKNOWN><X-PHONE x-type='mob' x-cell='999'/></X-UNKNOWN>"
                + "<X-GROUP-MEMBER x-group-id='7'/>"
                + "<X-GROUP-MEMBER x-group-id='8'/>"
                + "</X-CONTACT>";
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        parser.next();
        ContactRecord record = new ContactRecord();
        record.readXml(parser);
        assertEquals(XmlPullParser.END_TAG, parser.getEventType());
        assertTrue(ContactRecord.isContactTag(parser.getName()));
        assertEquals("p.jpg", record.getPhotoName());

        ContactGroup group = new ContactGroup();
        group.id = "7";
        group.systemId = "42";
        ContactSelection selection = new ContactSelection();
        selection.addContacts(Collections.singletonList(group));
        List<ContentProviderOperation> ops = record.buildOperations(3, selection);

        // raw contact, name, the custom phone, the membership of the known group only
        assertEquals(4, ops.size());
        assertEquals(RawContacts.CONTENT_URI, ops.get(0).getUri());
        ContentProviderResult[] results = new ContentProviderResult[4];
        results[3] = new ContentProviderResult(RawContacts.CONTENT_URI.buildUpon().appendPath("5").build());
        ContentValues phone = ops.get(2).resolveValueBackReferences(results, 4);
        assertEquals(Phone.CONTENT_ITEM_TYPE, phone.getAsString("mimetype"));
        assertEquals(5L, (long) phone.getAsLong("raw_contact_id"));
        assertEquals(0, (int) phone.getAsInteger(Phone.TYPE));
        assertEquals("Boat", phone.getAsString(Phone.LABEL));
        assertEquals("42", ops.get(3).resolveValueBackReferences(results, 4).getAsString(GroupMembership.GROUP_ROW_ID));
    }
}
