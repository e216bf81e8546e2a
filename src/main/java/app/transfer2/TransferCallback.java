/*
 * Abstract hooks for transfers: path permission, base and cache directories, and naming an item.
 */
package app.transfer2;

import app.transfer3.ItemDescriptor;

public abstract class TransferCallback
{
    public abstract boolean isAllowed(String path);

    public abstract String getBaseDir();

    public abstract String getNameFor(ItemDescriptor d);

    public abstract String getCacheDir();
}
