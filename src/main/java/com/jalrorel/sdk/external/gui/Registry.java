/*
 * Stores items both in insertion order and by string key, rejecting a duplicate key with
 * IllegalArgumentException; add returns the item's position in insertion order.
 */
package com.jalrorel.sdk.external.gui;

import java.util.Hashtable;
import java.util.Vector;

abstract class Registry {
    protected final Vector items = new Vector();
    protected final Hashtable keyedItems = new Hashtable();
    protected int lastIndex = -1;

    public Registry()
    {
    }

    public int add(final Object item)
    {
        // The key is the count of earlier adds as a decimal string, "0" for the first add, so it
        // throws if that number was already used as an explicit key.
        return add("" + (lastIndex + 1), item);
    }

    public int add(final String key, final Object item)
    {
        if (keyedItems.containsKey(key))
        {
            throw new IllegalArgumentException();
        }

        items.addElement(item);
        keyedItems.put(key, item);
        lastIndex++;

        return items.size() - 1;
    }

    public Object get(final String key)
    {
        return keyedItems.get(key);
    }
}
