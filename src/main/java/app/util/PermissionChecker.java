/*
 * Collects permission groups, identified by integer type, and checks or requests them. Callers
 * chain addItem, then call requestIfNeeded or requestFromFragment. These run check and, if any
 * item is not granted, start PermissionRequestActivity for a result, passing the items as the
 * parcelable "items" extra. Each PermissionItem maps its type to Android permission names and
 * decides whether it is granted. sendBroadcast posts a local broadcast through
 * LocalBroadcastManager.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalnevo.xshare.XShareApp;
import com.jalnevo.xshare.activity.PermissionRequestActivity;

import java.util.ArrayList;

public class PermissionChecker {
    /**
     * Kept in insertion order and passed as they are in the request intent.
     */
    public ArrayList<PermissionItem> items;

    public PermissionChecker() {
        this.items = new ArrayList<PermissionItem>();
    }
    /**
     * Adds a required item, and str becomes its label.
     */
    public PermissionChecker addItem(int n, String str) {
        return this.addItem(n, false, str);
    }

    public PermissionChecker addItem(int n, boolean optional, String str) {
        this.items.add(new PermissionItem(n, str, optional));
        return this;
    }
    /**
     * Returns true when everything is already granted. False means the request screen was started
     * and its result arrives in onActivityResult with request code n.
     */
    public boolean requestIfNeeded(Activity activity, int n) {
        if (!this.check(activity)) {
            Intent intent = new Intent(activity, PermissionRequestActivity.class);
            intent.putParcelableArrayListExtra("items", this.items);
            activity.startActivityForResult(intent, n);
            return false;
        }
        return true;
    }

    /**
     * Every item must pass, optional ones included, and a checker with no items counts as granted.
     */
    public final boolean check(Activity activity) {
        for (PermissionItem item : this.items) {
            if (!item.isGranted(activity)) {
                return false;
            }
        }
        return true;
    }
    public boolean requestFromFragment(Fragment fragment, int n) {
        FragmentActivity activity = fragment.getActivity();
        // A fragment with no activity is reported as granted and nothing is started.
        if (activity == null) {
            return true;
        }
        if (!this.check(activity)) {
            Intent intent = new Intent(activity, PermissionRequestActivity.class);
            intent.putParcelableArrayListExtra("items", this.items);
            // Started from the fragment so that the result is delivered to the fragment's
            // onActivityResult.
            fragment.startActivityForResult(intent, n);
            return false;
        }
        return true;
    }

    public boolean containsType(int n) {
        for (PermissionItem item : this.items) {
            if (item.type == n) {
                return true;
            }
        }
        return false;
    }


    /**
     * Only type, label and optional cross a parcel, in the same order in writeToParcel and the
     * parcel constructor. granted and the cached permissions are not written, so a copy starts
     * ungranted and recomputes its permissions from type.
     */
    public static class PermissionItem implements Parcelable {
        public static final Parcelable.Creator<PermissionItem> CREATOR;
        public boolean granted;
        public String label;
        public PermissionItem(final Parcel parcel) {
            this.type = parcel.readInt();
            this.label = parcel.readString();
            this.optional = (parcel.readInt() != 0);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel parcel, final int n) {
            parcel.writeInt(this.type);
            parcel.writeString(this.label);
            parcel.writeInt((int) (this.optional ? 1 : 0));
        }

        static {
            CREATOR = (Parcelable.Creator) new Parcelable.Creator<PermissionItem>() {
                @Override
                public PermissionItem createFromParcel(final Parcel parcel) {
                    return new PermissionItem(parcel);
                }

                @Override
                public PermissionItem[] newArray(final int n) {
                    return new PermissionItem[n];
                }
            };
        }
        public boolean optional;
        public int type;
        public String[] permissions;

        public PermissionItem(final int type, final String label, final boolean optional) {
            this.type = type;
            this.label = label;
            this.optional = optional;
        }

        public boolean isOptional() {
            return this.optional;
        }
        public boolean isGranted(final Activity activity) {
            // A flag set by markGranted short-circuits the system check.
            if (this.granted) {
                return true;
            }
            final String[] permissions = this.getPermissions();
            if (permissions.length > 0) {
                for (int length = permissions.length, i = 0; i < length; ++i) {
                    // A result other than 0 (PERMISSION_GRANTED) for any one name makes the whole
                    // item ungranted.
                    if (ContextCompat.checkSelfPermission(activity, permissions[i]) != 0) {
                        return false;
                    }
                }
            }
            else if (this.type == 3) {
                // Type 3 has no runtime permission and is checked separately
                return DefaultSmsChecker.isDefaultSmsApp();
            }
            // Types that have no permission names, other than type 3, count as granted.
            return true;
        }

        public String getLabel() {
            if (this.label != null) {
                return this.label;
            }
            return "";
        }

        /**
         * Computed once per item from type and cached in permissions, and type 3 and unknown types
         * get an empty array. Example: type 5 yields READ_CONTACTS and WRITE_CONTACTS, and
         * isGranted needs both.
         */
        public String[] getPermissions() {
            if (this.permissions != null) {
                return this.permissions;
            }
            switch (this.type) {
                case 1: {
                    this.permissions = new String[] { "android.permission.ACCESS_FINE_LOCATION" };
                    break;
                }
                case 4: {
                    this.permissions = new String[] { "android.permission.READ_SMS" };
                    break;
                }
                case 5: {
                    this.permissions = new String[] { "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS" };
                    break;
                }
                case 6: {
                    this.permissions = new String[] { "android.permission.CAMERA" };
                    break;
                }
                case 2: {
                    this.permissions = new String[] { "android.permission.READ_CALL_LOG", "android.permission.WRITE_CALL_LOG" };
                    break;
                }
                case 7: {
                    this.permissions = new String[] { "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE" };
                    break;
                }
                case 8: {
                    this.permissions = new String[] { "android.permission.READ_PHONE_STATE" };
                    break;
                }
                case 9: {
                    this.permissions = new String[] { "android.permission.RECORD_AUDIO" };
                    break;
                }
                default: {
                    this.permissions = new String[0];
                    break;
                }
            }
            return this.permissions;
        }
        public void markGranted() {
            this.granted = true;
        }
    }
    /**
     * LocalBroadcastManager delivers only within this process, to receivers registered with it,
     * such as AppStorage.permissionReceiver for its action.
     */
    public static void sendBroadcast(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(XShareApp.appContext).sendBroadcast(intent);
    }

}
