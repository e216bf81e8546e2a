/*
 * Checked exception carrying only a message, for failed parsing.
 */
package com.jalnevo.xshare.kp;

public class ParseException extends Exception {
    public ParseException(String msg) {
        super(msg);
    }
}
