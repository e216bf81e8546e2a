/*
 * Throwable carrying a type code and an optional extraMsg; it extends Throwable, not Exception, so
 * catch (Exception) misses it, and getMessage() stays null.
 */
package com.jalnevo.xshare.kp;

public class TransferException extends Throwable {
    public int exceptionType;
    public String extraMsg;

    public TransferException(int type, String message) {
        exceptionType = type;
        extraMsg = message;
    }

    /**
     * The helpers fix the type: throwError 1, throwTimeout 2, throwCancelled 3, throwFatal 4; only
     * error and fatal carry a message.
     */
    public static void throwError(String message) throws TransferException {
        throw new TransferException(1, message);
    }

    public static void throwFatal(String message) throws TransferException {
        throw new TransferException(4, message);
    }

    public static void throwCancelled() throws TransferException {
        throw new TransferException(3, null);
    }

    public static void throwTimeout() throws TransferException {
        throw new TransferException(2, null);
    }
}
