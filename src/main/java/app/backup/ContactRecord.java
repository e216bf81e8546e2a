/*
 * Converts one contact between ContactsContract data rows, an X-CONTACT element and a batch of
 * insert operations. The lists kinds and data run in parallel, and a kind, as an index into
 * MIME_TYPES, picks the mimetype, the child tag and the ContactData class through newData. Backup
 * calls setInfo, then readData, then writeXml. Restore calls readXml, then buildOperations. A
 * photo travels either as a file named by photoName or as an inline X-PHOTO row, never both.
 */
package app.backup;

import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import app.selection.ContactSelection;

import com.jalnevo.xshare.file.contact.ContactData;
import com.jalnevo.xshare.file.contact.EmailData;
import com.jalnevo.xshare.file.contact.EventData;
import com.jalnevo.xshare.file.contact.GroupMembershipData;
import com.jalnevo.xshare.file.contact.ImData;
import com.jalnevo.xshare.file.contact.NameData;
import com.jalnevo.xshare.file.contact.NoteData;
import com.jalnevo.xshare.file.contact.OrganizationData;
import com.jalnevo.xshare.file.contact.PhoneData;
import com.jalnevo.xshare.file.contact.PhotoData;
import com.jalnevo.xshare.file.contact.PostalData;
import com.jalnevo.xshare.file.contact.RelationData;
import com.jalnevo.xshare.file.contact.SipAddressData;
import com.jalnevo.xshare.file.contact.WebsiteData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * One contact of contacts.xvf: an X-CONTACT element whose attributes hold the starred flag, the
 * photo file name and the name fields, with one child element per data row.
 */
public class ContactRecord {

    /** Data mimetypes kept besides name and nickname; index i goes with CHILD_TAGS[i]. */
    public static final String[] MIME_TYPES = new String[]{
            Phone.CONTENT_ITEM_TYPE,
            Email.CONTENT_ITEM_TYPE,
            Event.CONTENT_ITEM_TYPE,
            Im.CONTENT_ITEM_TYPE,
            Note.CONTENT_ITEM_TYPE,
            Organization.CONTENT_ITEM_TYPE,
            StructuredPostal.CONTENT_ITEM_TYPE,
            Relation.CONTENT_ITEM_TYPE,
            SipAddress.CONTENT_ITEM_TYPE,
            Website.CONTENT_ITEM_TYPE,
            GroupMembership.CONTENT_ITEM_TYPE,
            Photo.CONTENT_ITEM_TYPE,
    };

    /**
     * Same order as MIME_TYPES and the cases of newData; changing one means changing all three.
     */
    public static final String[] CHILD_TAGS = new String[]{
            "X-PHONE",
            "X-EMAIL",
            "X-EVENT",
            "X-IM",
            "X-NOTE",
            "X-ORG",
            "X-POSTAL",
            "X-RELATION",
            "X-SIP",
            "X-WEBSITE",
            "X-GROUP-MEMBER",
            "X-PHOTO",
    };

    /**
     * Index of Photo in MIME_TYPES and X-PHOTO in CHILD_TAGS; newData's default case builds it.
     */
    public static final int KIND_PHOTO = 11;

    /**
     * Kept as text; buildOperations restores the contact as starred only when this is "1".
     */
    public String starred;
    public String contactId;
    public String photoName;
    /**
     * Filled from both the StructuredName row and the Nickname row.
     */
    public NameData name = new NameData();
    /** Index into MIME_TYPES of each entry of data, in the same order. */
    public List<Integer> kinds = new ArrayList<>();
    public List<ContactData> data = new ArrayList<>();

    public static boolean isContactTag(String tag) {
        return TextUtils.equals(tag, "X-CONTACT");
    }

    /** The name of the photo file saved beside contacts.xvf for this contact. */
    public static String photoFileName(String contactId) {
        // Example: contactId "42" gives "photo_42.jpg".
        return "photo_" + contactId + ".jpg";
    }

    public static ContactData newData(int kind) {
        switch (kind) {
            case 0: return new PhoneData();
            case 1: return new EmailData();
            case 2: return new EventData();
            case 3: return new ImData();
            case 4: return new NoteData();
            case 5: return new OrganizationData();
            case 6: return new PostalData();
            case 7: return new RelationData();
            case 8: return new SipAddressData();
            case 9: return new WebsiteData();
            case 10: return new GroupMembershipData();
            // Every index other than 0 to 10 lands here, including KIND_PHOTO.
            default: return new PhotoData();
        }
    }

    /**
     * Returns the first match, or -1 when there is none.
     */
    public static int kindOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (TextUtils.equals(names[i], name)) {
                return i;
            }
        }
        return -1;
    }

    /** A photo uri means the photo was saved as a file; its name is then written with the contact. */
    public void setInfo(String starred, String contactId, String photoUri) {
        this.starred = starred;
        this.contactId = contactId;
        // Must run before readData, which checks hasPhoto to decide whether to keep the inline
        // photo row.
        photoName = TextUtils.isEmpty(photoUri) ? null : photoFileName(contactId);
    }

    /**
     * Reads every data row of one contact. The photo row is kept only when the photo did not
     * travel as a file.
     */
    public void readData(Cursor cursor) {
        // Column indexes are resolved once and shared by every row's readCursor.
        ContactData.ColumnIndices indices = new ContactData.ColumnIndices(cursor);
        int mimeIndex = cursor.getColumnIndex(Data.MIMETYPE);
        // Reading begins with the row after the cursor's current one, so a cursor still before its
        // first row yields all rows.
        while (cursor.moveToNext()) {
            String mimeType = cursor.getString(mimeIndex);
            if (TextUtils.equals(mimeType, StructuredName.CONTENT_ITEM_TYPE)) {
                name.readCursor(cursor);
            } else if (TextUtils.equals(mimeType, Nickname.CONTENT_ITEM_TYPE)) {
                name.readNicknameCursor(cursor);
            } else {
                int kind = kindOf(MIME_TYPES, mimeType);
                // Mimetypes outside MIME_TYPES are dropped, and so is the photo row when the photo
                // is sent as a file.
                if (kind < 0 || (kind == KIND_PHOTO && hasPhoto())) {
                    continue;
                }
                ContactData contactData = newData(kind);
                contactData.readCursor(cursor, indices);
                // A photo row with no value is dropped, so no empty X-PHOTO is written.
                if (kind == KIND_PHOTO && contactData.isValueEmpty()) {
                    continue;
                }
                // Added together so that kinds.get(i) always describes data.get(i).
                kinds.add(kind);
                data.add(contactData);
            }
        }
    }

    public void writeXml(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, "X-CONTACT");
        // Attributes must come before name.writeXml and the child elements, since XmlSerializer
        // takes attributes only while the start tag is still open.
        if (!TextUtils.isEmpty(starred)) {
            serializer.attribute(null, "x-starred", starred);
        }
        if (hasPhoto()) {
            serializer.attribute(null, "x-photo", photoName);
        }
        name.writeXml(serializer);
        for (int i = 0; i < data.size(); i++) {
            String tag = CHILD_TAGS[kinds.get(i)];
            serializer.startTag(null, tag);
            data.get(i).writeXml(serializer);
            serializer.endTag(null, tag);
        }
        serializer.endTag(null, "X-CONTACT");
    }

    /** Call on the X-CONTACT start tag; returns on its end tag. Unknown children are skipped. */
    public void readXml(XmlPullParser parser) throws IOException, XmlPullParserException {
        // getAttributeValue gives null for an absent attribute, so hasPhoto is false without
        // x-photo.
        starred = parser.getAttributeValue(null, "x-starred");
        photoName = parser.getAttributeValue(null, "x-photo");
        // The name is read from this start tag's attributes before the parser moves on.
        name.readXml(parser);
        while (true) {
            int event = parser.next();
            // Stopping on END_DOCUMENT ends the loop on a file cut off inside a contact.
            if (event == XmlPullParser.END_DOCUMENT
                    || (event == XmlPullParser.END_TAG && isContactTag(parser.getName()))) {
                return;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            // An unknown tag gives -1 and is only skipped below.
            int kind = kindOf(CHILD_TAGS, parser.getName());
            if (kind >= 0) {
                ContactData contactData = newData(kind);
                contactData.readXml(parser);
                kinds.add(kind);
                data.add(contactData);
            }
            // PhotoData reads its text up to the end tag; the others stop on the start tag.
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // Consumes everything up to the child's matching end tag, so nested elements are
                // not taken for children of the contact.
                skipElement(parser);
            }
        }
    }

    public static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Starts at 1 because the start tag is already consumed. Example <a><b/></a> from <a>: <b>
        // gives 2, </b> gives 1, </a> gives 0 and stops.
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                return;
            }
        }
    }

    public boolean hasPhoto() {
        return !TextUtils.isEmpty(photoName);
    }

    public String getPhotoName() {
        return photoName;
    }

    /**
     * The raw-contact insert comes first, at baseIndex; the name rows and each data row refer
     * back to it. A data row whose appendValues refuses it is left out.
     */
    public List<ContentProviderOperation> buildOperations(int baseIndex, ContactSelection selection) {
        List<ContentProviderOperation> operations = new ArrayList<>();
        // The raw contact is inserted with null account type and name, and starred is 1 only for
        // "1".
        operations.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .withValue(RawContacts.STARRED, "1".equals(starred) ? 1 : 0)
                .build());
        // The name rows also point back at baseIndex.
        operations.addAll(name.buildOperations(baseIndex));
        for (int i = 0; i < data.size(); i++) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(Data.RAW_CONTACT_ID, baseIndex)
                    .withValue(Data.MIMETYPE, MIME_TYPES[kinds.get(i)]);
            ContactData contactData = data.get(i);
            // Set before appendValues so the row's values can take the chosen account into
            // account.
            contactData.setAccount(selection);
            if (contactData.appendValues(builder)) {
                operations.add(builder.build());
            }
        }
        return operations;
    }
}
