/*
 * Holds reusable objects as a stack: obtain pops the most recently stored object or asks the
 * subclass's create for a new one when the pool is empty. add stores an object only if the pool
 * does not already hold it, checked with equals.
 */
package com.jalrorel.sdk.external.gui;

import java.util.Vector;

abstract class ObjectPool
{
	private final Vector items;

	public ObjectPool()
	{
		items = new Vector();
	}

	public synchronized void clear()
	{
		items.removeAllElements();
	}

	protected synchronized void add(Object element)
	{
		if (!items.contains(element))
		{
			items.addElement(element);
		}
	}

	// creates a new element when the pool is empty
	protected abstract Object create();

	protected synchronized Object obtain()
	{
		if (items.size() > 0)
		{
			Object o = items.lastElement();
			items.removeElementAt(items.size() - 1);
			return o;
		}
		else
			return create();
	}
}
