/*
 * Holds one group owner's address, port, name, SSID, passphrase, OS type and group data. parse
 * builds an instance from an SSID through SsidCodec, setGroupId also fetches the group tag from
 * ConfigManager, and equality and hash use only the owner SSID.
 */
package com.jalnevo.xshare.kp;

import android.text.TextUtils;

import java.io.Serializable;

import app.link.SsidCodec;

import app.config.ConfigManager;

public class APInfo implements Serializable {
    private static final long serialVersionUID = -7316760881209669839L;
    public String mOwnerIpAddress;
    public int mGroupType;
    public int mOwnerPort = 24386;
    public String mOwnerDisplayName;
    public boolean mIsGroupOwner;
    public int mCenterFreq = -1;
    public String mPassphrase;
    public String mOwnerSSID;
    public int mOSType;
    public boolean isXNet;
    private int mGroupId;
    private long mGroupTag;
    public long killTime;

    public static int count;

    /** OS type of an Android owner, as written into and read from the group SSID code. */
    public static final int a = 1;

    public static APInfo parse(String ssid) {
        return SsidCodec.parseSsid(ssid);
    }

    public long getGroupTag() {
        return mGroupTag;
    }

    /**
     * Requires mOwnerSSID to be non-null; a null SSID throws NullPointerException.
     */
    public boolean isWifiDirect() {
        return mOwnerSSID.startsWith("DIRECT-");
    }

    /**
     * The tag has no setter of its own, so it changes only here, read from ConfigManager for the
     * new id.
     */
    public void setGroupId(int groupId) {
        mGroupId = groupId;
        mGroupTag = ConfigManager.getInstance().getGroupTag(mGroupId);
    }

    /**
     * TextUtils.equals counts two null SSIDs as equal, which matches hashCode returning 0 for a
     * null SSID.
     */
    public boolean equals(Object o) {
        if (o instanceof APInfo) {
            return TextUtils.equals(((APInfo) o).mOwnerSSID, mOwnerSSID);
        } else {
            return false;
        }
    }

    public int hashCode() {
        if (mOwnerSSID != null) {
            return mOwnerSSID.hashCode();
        } else {
            return 0;
        }
    }
}
