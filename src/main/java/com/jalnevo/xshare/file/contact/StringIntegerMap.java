/*
 * Two-way lookup between words and integer codes, with a fallback pair returned for unknown input
 * in either direction.
 */
package com.jalnevo.xshare.file.contact;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("serial")
public class StringIntegerMap extends HashMap<String, Integer>
{
    public String defaultKey;
    public int defaultValue;

    public int lookup(String key)
    {
        if (key == null)
        {
            return defaultValue;
        }

        Integer value = get(key);

        return (value != null) ? value : defaultValue;
    }

    public String keyOf(int value)
    {
        // Linear scan; if several keys share a value, the hash map's iteration order decides which
        // key is returned.
        for (Map.Entry<String, Integer> entry : this.entrySet())
        {
            if (entry.getValue() == value)
            {
                return entry.getKey();
            }
        }

        return defaultKey;
    }

    public void setDefault(String key, int value)
    {
        defaultKey = key;
        defaultValue = value;
    }

}
