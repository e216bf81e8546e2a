/*
 * Holds a public list of contact groups; addContacts appends every given group in order, keeping
 * duplicates.
 */
package app.selection;

import java.util.ArrayList;
import java.util.List;

import com.jalnevo.xshare.file.contact.ContactGroup;

public class ContactSelection
{
    public List<ContactGroup> contacts = new ArrayList<>();

    public void addContacts(List<ContactGroup> contacts)
    {
        this.contacts.addAll(contacts);
    }
}
