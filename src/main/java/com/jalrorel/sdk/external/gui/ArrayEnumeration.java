/*
 * Walks an object array from front to back as an Enumeration. A null array counts as empty, and
 * once the items run out it returns null instead of throwing.
 */
package com.jalrorel.sdk.external.gui;

import java.util.Enumeration;

class ArrayEnumeration implements Enumeration
{
	private Object[] items = null;
	private int index = 0;

	public ArrayEnumeration(Object[] items)
	{
		this.items = items;
	}

	@Override
	public boolean hasMoreElements()
	{
		return items != null && index < items.length;
	}

	@Override
	public Object nextElement()
	{
		if (hasMoreElements())
		{
			return items[index++];
		}
		else
		{
			return null;
		}
	}

}
