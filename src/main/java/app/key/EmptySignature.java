/*
 * Glide cache key that adds nothing to the disk cache digest, offered as the shared EMPTY
 * instance. Combining it with another key leaves that key's digest unchanged.
 */
package app.key;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;

public final class EmptySignature implements Key {
    public static final EmptySignature EMPTY = new EmptySignature();

    public static EmptySignature getInstance() {
        return EMPTY;
    }

    /**
     * Contributes no bytes, so any digest that includes this signature comes out the same as one
     * without it.
     */
    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Do nothing.
    }

    @Override
    public java.lang.String toString() {
        return "EmptySignature";
    }
}
