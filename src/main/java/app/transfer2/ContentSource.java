/*
 * Abstract supplier of content, as whole bytes or per path into a stream.
 */
package app.transfer2;

import java.io.OutputStream;

public abstract class ContentSource
{
    public abstract byte[] getBytes();

    public abstract boolean writeTo(String path, OutputStream o);
}
