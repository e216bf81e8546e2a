package com.jalnevo.xshare.http.bean;

import lombok.Data;

/**
 * The server's reply envelope: a status code, a message and the payload.
 */
@Data
public class Response<T> {
    private int code;
    private String msg;
    private T data;
}
