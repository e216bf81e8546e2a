/*
 * Checked exception that carries only a detail message.
 */
package com.jalnevo.xshare.walle;

public class SignatureNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public SignatureNotFoundException(String detailMessage) {
        super(detailMessage);
    }

}
