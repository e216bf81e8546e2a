/*
 * Turns a contact's group membership, stored in XML as a group id, into the provider row id of the
 * matching ContactGroup when a membership insert is built.
 */
package com.jalnevo.xshare.file.contact;

import android.content.ContentProviderOperation;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.text.TextUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class GroupMembershipData extends ContactData
{

    @Override
    public boolean appendValues(ContentProviderOperation.Builder builder)
    {
        if (isValueEmpty())
        {
            return false;
        }

        String systemId = null;

        // The first group whose id equals value wins; e.g. value "7" with a group of id "7" and
        // systemId "42" writes GROUP_ROW_ID "42".
        for (ContactGroup group : account.contacts)
        {

            if (TextUtils.equals(value, group.id))
            {
                systemId = group.systemId;
                break;
            }
        }

        // No matching group, or a match whose systemId was never set, means no membership value is
        // written.
        if (systemId == null)
        {
            return false;
        }

        builder.withValue(GroupMembership.GROUP_ROW_ID, systemId);

        return true;
    }

    @Override
    public boolean isValueEmpty()
    {
        // Checking account here keeps the group loop from dereferencing a null account.
        return super.isValueEmpty() || account == null;
    }

    @Override
    public void readXml(XmlPullParser parser)
    {
        super.readXml(parser);
        value = parser.getAttributeValue(null, "x-group-id");
    }

    @Override
    public void writeXml(XmlSerializer serializer) throws IOException
    {
        super.writeXml(serializer);
        serializer.attribute(null, "x-group-id", value);
    }

}
