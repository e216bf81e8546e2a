/*
 * Builds four shared capability bit sets once, when the class loads, from Build.VERSION.SDK_INT
 * and from the app's target SDK as reported by DeviceSupport. getFlagsForMode and
 * getFlagsForTether return one of these shared sets, or a new set holding the union of two of
 * them. They build the union when the mode asks for it and WifiService reports the core's packet
 * sender ready. Callers then test single bits with the hasFlag methods. Each bit is set only if
 * its version test in the nested classes is true at class load, so the sets never change with
 * later device state.
 */
package app.core;

import app.compat.DeviceSupport;

public class CapabilityFlags {
    /**
     * Bit set: 1, 2, 4, 8 and 16.
     */
    public int flags = 0;

    public CapabilityFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Each constant is a mutable instance shared by every caller, so code that needs a combination
     * builds a new CapabilityFlags rather than changing one of these.
     */
    public static final CapabilityFlags FLAGS_ANDROID6_TO_8;
    public static final CapabilityFlags FLAGS_ANDROID8_TO_10;
    public static final CapabilityFlags FLAGS_MODERN;
    public static final CapabilityFlags FLAGS_LEGACY;

    static {
        // FLAGS_ANDROID6_TO_8 ends as 16|1|4 = 21 on SDK O or later, as 2 from M through N_MR1,
        // and as 0 below M. Bit 8 is never set because isNeverSupported always returns false.
        FLAGS_ANDROID6_TO_8 = new CapabilityFlags(0);
        if (CapabilityFlags.Android6To8Flags.isOreoOrLater()) {
            FLAGS_ANDROID6_TO_8.flags |= 16;
        }

        if (CapabilityFlags.Android6To8Flags.hasOreoWifi()) {
            FLAGS_ANDROID6_TO_8.flags |= 1;
        }
        if (CapabilityFlags.Android6To8Flags.hasOreoLocation()) {
            FLAGS_ANDROID6_TO_8.flags |= 4;
        }
        if (CapabilityFlags.Android6To8Flags.isNeverSupported()) {
            FLAGS_ANDROID6_TO_8.flags |= 8;
        }
        if (CapabilityFlags.Android6To8Flags.isMarshmallowToNougat()) {
            FLAGS_ANDROID6_TO_8.flags |= 2;
        }

        // FLAGS_ANDROID8_TO_10 ends as 16 on O through P. On Q or later it is 1|4 = 5 when the
        // target SDK is below Q and 8 otherwise. Below O it is 0.
        FLAGS_ANDROID8_TO_10 = new CapabilityFlags(0);
        if (CapabilityFlags.Android8To10Flags.isOreoOnly()) {
            FLAGS_ANDROID8_TO_10.flags |= 16;
        }
        if (CapabilityFlags.Android8To10Flags.isAndroid10NotTargeted()) {
            FLAGS_ANDROID8_TO_10.flags |= 1;
        }
        if (CapabilityFlags.Android8To10Flags.hasAndroid10LegacyScan()) {
            FLAGS_ANDROID8_TO_10.flags |= 4;
        }
        if (CapabilityFlags.Android8To10Flags.isAndroid10Targeted()) {
            FLAGS_ANDROID8_TO_10.flags |= 8;
        }

        // FLAGS_MODERN ends as 16 on O through P. On Q or later it is 16|1|4 = 21, plus 8 (29)
        // when the target SDK is also Q or later.
        FLAGS_MODERN = new CapabilityFlags(0);
        if (CapabilityFlags.ModernApiFlags.isAtLeastOreo()) {
            FLAGS_MODERN.flags |= 16;
        }
        if (CapabilityFlags.ModernApiFlags.isAtLeastAndroid10()) {
            FLAGS_MODERN.flags |= 1;
        }
        if (CapabilityFlags.ModernApiFlags.hasAndroid10Wifi()) {
            FLAGS_MODERN.flags |= 4;
        }
        if (CapabilityFlags.ModernApiFlags.isTargetingAndroid10()) {
            FLAGS_MODERN.flags |= 8;
        }

        // FLAGS_LEGACY ends as 0 below M, 1|4 = 5 from M through N_MR1, and 21 on O through P. On
        // Q or later it is 5, or 13 when the target SDK is Q or later.
        FLAGS_LEGACY = new CapabilityFlags(0);
        if (CapabilityFlags.LegacyApiFlags.isOreoToPie()) {
            FLAGS_LEGACY.flags |= 16;
        }

        if (CapabilityFlags.LegacyApiFlags.isMarshmallowOrLater()) {
            FLAGS_LEGACY.flags |= 1;
        }
        if (CapabilityFlags.LegacyApiFlags.hasMarshmallowWifi()) {
            FLAGS_LEGACY.flags |= 4;
        }
        if (CapabilityFlags.LegacyApiFlags.isPieOrLaterTargeted()) {
            FLAGS_LEGACY.flags |= 8;
        }
    }

    public static class Android6To8Flags {

        public static boolean isNeverSupported() {
            return false;
        }

        public static boolean isOreoOrLater() {
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O;
        }

        public static boolean hasOreoWifi() {
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O;
        }

        public static boolean hasOreoLocation() {
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O;
        }

        /**
         * The range stops below O, so in FLAGS_ANDROID6_TO_8 bit 2 and bit 16 are never set
         * together.
         */
        public static boolean isMarshmallowToNougat() {
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M
                    && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O;
        }
    }

    public static class Android8To10Flags {
        public static boolean isOreoOnly() {
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                    && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q;
        }

        /**
         * Same condition as hasAndroid10LegacyScan, so bits 1 and 4 of FLAGS_ANDROID8_TO_10 are
         * always set together. On Q or later, isAndroid10Targeted is true exactly when this is
         * false.
         */
        public static boolean isAndroid10NotTargeted() {
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
                    && DeviceSupport.getTargetSdkVersion() < android.os.Build.VERSION_CODES.Q;
        }

        public static boolean hasAndroid10LegacyScan() {
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
                    && DeviceSupport.getTargetSdkVersion() < android.os.Build.VERSION_CODES.Q;
        }

        public static boolean isAndroid10Targeted() {
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
                    && DeviceSupport.getTargetSdkVersion() >= android.os.Build.VERSION_CODES.Q;
        }
    }

    public static class ModernApiFlags {
        public static boolean isAtLeastOreo() {
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O;
        }
        public static boolean isAtLeastAndroid10() {
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q;
        }

        public static boolean hasAndroid10Wifi() {
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q;
        }

        public static boolean isTargetingAndroid10() {
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
                    && DeviceSupport.getTargetSdkVersion() >= android.os.Build.VERSION_CODES.Q;
        }
    }

    public static class LegacyApiFlags {
        public static boolean isOreoToPie() {
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                    && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q;
        }
        public static boolean isMarshmallowOrLater() {
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
        }

        public static boolean hasMarshmallowWifi() {
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
        }

        public static boolean isPieOrLaterTargeted() {
            return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
                    && DeviceSupport.getTargetSdkVersion() >= android.os.Build.VERSION_CODES.Q;
        }
    }

    /**
     * Mode 0 returns the shared FLAGS_ANDROID6_TO_8 and mode 1 the shared FLAGS_MODERN. Any other
     * mode returns a fresh union when the sender is ready, and the shared FLAGS_ANDROID6_TO_8
     * otherwise. For example, on a Q device with target Q, mode 2 while connected gives 21 | 29 =
     * 29.
     */
    public static CapabilityFlags getFlagsForMode(int flag) {
        CapabilityFlags set = null;
        if (flag == 0) {
            set = FLAGS_ANDROID6_TO_8;
        } else if (flag == 1) {
            set = FLAGS_MODERN;
        } else if (WifiService.getInstance().isConnected()) {
            set = new CapabilityFlags(FLAGS_ANDROID6_TO_8.flags | FLAGS_MODERN.flags);
        } else {
            set = FLAGS_ANDROID6_TO_8;
        }
        return set;
    }

    /**
     * Only mode 1 with a ready sender gets a new union; every other case returns the shared
     * FLAGS_ANDROID8_TO_10. For example, on a P device the union is 16 | 16 = 16.
     */
    public static CapabilityFlags getFlagsForTether(int flag) {
        CapabilityFlags result;
        if (flag == 1 && WifiService.getInstance().isConnected()) {
            result = new CapabilityFlags(CapabilityFlags.FLAGS_ANDROID8_TO_10.flags | CapabilityFlags.FLAGS_MODERN.flags);
        } else {
            result = FLAGS_ANDROID8_TO_10;
        }
        return result;
    }

    public static CapabilityFlags getLegacyFlags() {
        return FLAGS_LEGACY;
    }

    /**
     * ORs the other set into this one in place; called on one of the shared constants, it changes
     * that constant for every later caller.
     */
    public void merge(CapabilityFlags f) {
        this.flags |= f.flags;
    }

    public boolean hasFlag16() {
        return (flags & 0x10) == 0x10;
    }

    public boolean hasFlag1() {
        return (flags & 0x1) == 0x1;
    }

    public boolean hasFlag4() {
        return (flags & 0x4) == 0x4;
    }

    public boolean hasFlag8() {
        return (flags & 0x8) == 0x8;
    }

    public boolean hasFlag2() {
        return (flags & 0x2) == 0x2;
    }
}
