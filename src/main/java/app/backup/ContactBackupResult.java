/*
 * Gathers the contacts backup: the contacts.xvf path and a copy of each contact's photo, whose
 * bytes are added to size. toItem then packs them into one virtual folder for the transfer.
 */
package app.backup;

import android.net.Uri;

import app.transfer3.VirtualDirItem;
import app.util.AppStorage;
import app.util.IoUtils;

import com.jalnevo.xshare.XShareApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The contacts backup, contacts.xvf and the photo files saved beside it; type 8 on the old phone's
 * clone list.
 */
public class ContactBackupResult extends BackupResult {

    /** Photo files written by savePhoto, named as ContactRecord writes them into contacts.xvf. */
    public List<File> photos = new ArrayList<>();

    public ContactBackupResult() {
        type = 8;
    }

    /**
     * Copies the contact's photo beside contacts.xvf and adds its bytes to size. Returns false,
     * leaving no file, when the photo cannot be read or written.
     */
    public boolean savePhoto(String contactId, String photoUri) {
        // The file name comes from ContactRecord.photoFileName, so it matches the x-photo
        // attribute written for the same contact.
        File file = new File(AppStorage.getInternalDir(), ContactRecord.photoFileName(contactId));
        InputStream in = null;
        OutputStream out = null;
        long total = 0;
        boolean saved = false;
        try {
            in = XShareApp.appContext.getContentResolver().openInputStream(Uri.parse(photoUri));
            // A null stream leaves saved false, so the file is deleted below.
            if (in != null) {
                out = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    total += n;
                }
                // saved is set only after the whole copy, so a copy cut off by an exception is
                // deleted below.
                saved = true;
            }
        } catch (Exception e) {
            // a photo that can't be read leaves the contact without one
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
        if (!saved) {
            file.delete();
            return false;
        }
        // size grows only by photos that were fully saved.
        size += total;
        photos.add(file);
        return true;
    }

    /**
     * One folder holding contacts.xvf and the photo files, as restoreContacts opens it on the new
     * phone, which knows it by transfer kind 6 (contacts).
     */
    public VirtualDirItem toItem() {
        VirtualDirItem dir = new VirtualDirItem(getName(), 6, null);
        // The xvf file goes in first, then the photos in the order they were saved.
        dir.addChild(new app.transfer3.FileItem(path, new File(path).getName(), 6));
        for (File photo : photos) {
            dir.addChild(new app.transfer3.FileItem(photo.getPath(), photo.getName(), 6));
        }
        return dir;
    }
}
