/*
 * Wraps a byte array as a map key compared by content, treating null as an empty array. The array
 * is kept by reference, so changing it after use as a key changes its hash.
 */
package ble.advertise;

public class ScanRecordKey {
    public byte[] bytes;

    public ScanRecordKey(byte[] v) {
        if (v != null) {
            this.bytes = v;
        } else {
            this.bytes = new byte[0];
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ScanRecordKey)) {
            return false;
        }
        ScanRecordKey r = (ScanRecordKey) o;
        if (r.bytes == this.bytes) {
            return true;
        }
        if (r.bytes.length != this.bytes.length) {
            return false;
        }
        for (int i = 0; i < this.bytes.length; i++) {
            if (this.bytes[i] != r.bytes[i]) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds with multiplier 31 like Arrays.hashCode, e.g. {1, 2} gives 1*31+1 = 32, then
        // 32*31+2 = 994. Bytes are signed, so 0xFF adds -1.
        int x = 1;
        for (int i = 0; i < this.bytes.length; i++) {
            x = (x * 31) + this.bytes[i];
        }
        return x;
    }
}
