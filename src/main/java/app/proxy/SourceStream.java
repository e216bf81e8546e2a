/*
 * Abstract InputStream base type that FileSource extends; it adds no members.
 */
package app.proxy;

import java.io.InputStream;

public  abstract class SourceStream  extends InputStream {
}
