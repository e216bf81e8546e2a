/*
 * Base for per-kind type tables: unknown keys map to 0 and unmapped codes to "x-custom", while
 * subclasses supply the display labels.
 */
package com.jalnevo.xshare.file.contact;

public abstract class TypeMap extends StringIntegerMap
{

    public TypeMap()
    {
        super();

        setDefault("x-custom", 0);
    }

    public abstract String formatLabel(int type, String value);

    public String getLabel(int type)
    {
        return keyOf(type);
    }

    public int getType(String key)
    {
        return lookup(key);
    }
}
