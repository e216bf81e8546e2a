/*
 * Glide cache key that wraps any non-null object. Equality and hash code come from the object, and
 * the disk cache digest comes from the bytes of its toString.
 */
package app.key;

import java.security.MessageDigest;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Preconditions;

public final class ObjectKey implements Key {
    public final Object key;

    public ObjectKey(Object object) {
        // A null object is rejected here, so key is never null in the methods below.
        key = Preconditions.checkNotNull(object);
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Two objects with equal toString text produce the same disk key even when equals says
        // they differ.
        messageDigest.update(key.toString().getBytes(Key.CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ObjectKey) {
            ObjectKey other = (ObjectKey) o;
            return key.equals(other.key);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public java.lang.String toString() {
        return "ObjectKey{object=" + key + '}';
    }
}
