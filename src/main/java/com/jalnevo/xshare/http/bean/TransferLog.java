/*
 * Record of one transfer, with Lombok generating accessors, equals/hashCode, a builder and an
 * all-arguments constructor.
 */
package com.jalnevo.xshare.http.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Data
@Builder
@AllArgsConstructor
public class TransferLog {
    private String ouuid;
    private String ruuid;

    private String title;
    private String path;
    /**
     * Held as a long, so sizes beyond the int range fit.
     */
    private long size;

    private String md5;
    private int direct;
    private String pkg;
    private String pkn;
    private int pkv;

    private long time;
}
