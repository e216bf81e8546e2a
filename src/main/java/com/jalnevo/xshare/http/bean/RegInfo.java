package com.jalnevo.xshare.http.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import x3.c_2;

/**
 * Device registration fields, each annotated with the c_2 key it maps to.
 */
@Data
@Builder
@AllArgsConstructor
public class RegInfo {
    @c_2("Build.BOARD") private String board;
    @c_2("Build.BRAND") private String brand;
    @c_2("Build.DEVICE") private String device;
    @c_2("Build.DISPLAY") private String display;
    @c_2("Build.MODEL") private String model;
    @c_2("Build.PRODUCT") private String product;

    /**
     * Mapped under ANDROID_ID while the field itself is named aId.
     */
    @c_2("ANDROID_ID") private String aId;
}
