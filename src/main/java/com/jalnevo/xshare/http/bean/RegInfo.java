/*
 * Device identity strings for registration; Lombok generates accessors, a builder and an
 * all-arguments constructor, and Gson writes each field under its annotated key.
 */
package com.jalnevo.xshare.http.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import com.google.gson.annotations.SerializedName;

/**
 * Device registration fields, each annotated with the JSON key it maps to.
 */
@Data
@Builder
@AllArgsConstructor
public class RegInfo {
    @SerializedName("Build.BOARD") private String board;
    @SerializedName("Build.BRAND") private String brand;
    @SerializedName("Build.DEVICE") private String device;
    @SerializedName("Build.DISPLAY") private String display;
    @SerializedName("Build.MODEL") private String model;
    @SerializedName("Build.PRODUCT") private String product;

    /**
     * Serialized as ANDROID_ID, not aId, so renaming the field leaves the JSON unchanged.
     */
    @SerializedName("ANDROID_ID") private String aId;
}
