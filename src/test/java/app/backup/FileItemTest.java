package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.transfer3.UriItem;
import app.transfer3.VirtualDirItem;

@RunWith(RobolectricTestRunner.class)
public class FileItemTest {

    private static int kindOf(int type) {
        FileItem item = new FileItem(type);
        item.uri = Uri.parse("content://media/external/x/media/5");
        item.path = item.uri.toString();
        item.name = "x";
        return ((UriItem) item.toItem()).flags;
    }

    @Test
    public void itemsSendUnderTheReceiversKinds() {
        // The pick lists number video 1 / image 3; the receiver knows picture 1 / video 3.
        assertEquals(3, kindOf(1));
        assertEquals(2, kindOf(2));
        assertEquals(1, kindOf(3));
        assertEquals(0, kindOf(7));
        FileItem contacts = new ContactBackupResult();
        contacts.path = "/data/contacts.xvf";
        contacts.name = "contact";
        assertTrue(contacts.toItem() instanceof VirtualDirItem);
        assertEquals(6, ((VirtualDirItem) contacts.toItem()).ownerId);
    }
}
