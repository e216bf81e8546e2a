/*
 * Pairs a scanned access point with a hidden flag, a connection attempt count and a fallback
 * password used when the access point carries no passphrase.
 */
package app.core;

import android.text.TextUtils;

import com.jalnevo.xshare.kp.APInfo;

public class HotspotEntry {
    public int attempts;
    public String fallbackPassword;
    public APInfo apInfo;
    public boolean hidden;

    public HotspotEntry(APInfo apInfo, boolean hidden) {
        this.apInfo = apInfo;
        this.hidden = hidden;
        this.fallbackPassword = "";
    }

    public APInfo getApInfo() {
        return apInfo;
    }

    public int getAttempts() {
        return attempts;
    }

    /**
     * A non-empty mPassphrase on apInfo wins. Otherwise the fallback is returned, which the
     * constructor sets to "" and nothing here changes.
     */
    public String getPassphrase() {
        if (!TextUtils.isEmpty(apInfo.mPassphrase)) {
            return apInfo.mPassphrase;
        }
        return fallbackPassword;
    }

    public boolean isHidden() {
        return hidden;
    }

    public HotspotEntry setAttempts(int attempts) {
        this.attempts = attempts;
        return this;
    }
}
