package com.jalnevo.xshare.http.bean;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Data;

/**
 * The body of /v1/common/upgrade: the newest version and where to get it. Passed to
 * UpdateActivity as the "info" extra.
 */
@Data
public class UpdateInfo implements Parcelable {
    private int versionCode;
    private String versionName;
    private String desc;
    private boolean force;
    /** APK size in bytes. */
    private long size;
    private String url;

    public UpdateInfo() {
    }

    protected UpdateInfo(Parcel in) {
        versionCode = in.readInt();
        versionName = in.readString();
        desc = in.readString();
        force = in.readByte() != 0;
        size = in.readLong();
        url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeString(desc);
        dest.writeByte((byte) (force ? 1 : 0));
        dest.writeLong(size);
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UpdateInfo> CREATOR = new Creator<UpdateInfo>() {
        @Override
        public UpdateInfo createFromParcel(Parcel in) {
            return new UpdateInfo(in);
        }

        @Override
        public UpdateInfo[] newArray(int size) {
            return new UpdateInfo[size];
        }
    };
}
