/*
 * First-in, first-out queue of input events (type, x, y, time) backed by a Vector, with push, poll
 * and clear all locking on that Vector. push appends to the back; poll takes from the front and
 * returns null when empty.
 */
package com.jalrorel.sdk.external.gui;

import java.util.Vector;

class EventQueue2
{
	private final Vector events = new Vector( 10);
	
    static class QueuedEvent
    {
        public int type = -1;
        public int x = -1;
        public int y = -1;
        public long time = -1;
        
        public QueuedEvent( int type, int x, int y, long time)
        {
            this.type = type;
            this.x = x;
            this.y = y;
            this.time = time;
        }
    }
	
	public QueuedEvent poll()
	{
		// Size is checked before taking the lock; if another poll empties it meanwhile, elementAt
		// throws, the catch prints it and null is returned.
		if (events.size() > 0)
		{
			synchronized (events)
			{
				try
				{
					QueuedEvent ev = (QueuedEvent) events.elementAt( 0);
					events.removeElementAt( 0);
					return ev;				
				}
				catch( Throwable iox)
				{
					iox.printStackTrace();
				}
			}
		}
	
		return null;
	}

	public void push( int type, int x, int y, long time)
	{
		synchronized (events)
		{
			try
			{
				events.addElement( new QueuedEvent( type, x, y, time));
				// Past 300 queued events, the whole backlog, including the event just added, is
				// dropped.
				if( events.size() > 300)
				{
					clear();
				}			
			}
			catch( Throwable iox)
			{
				iox.printStackTrace();
			}
		}
	}

	public final void clear()
	{
		synchronized (events)
		{
			events.removeAllElements();			
		}
	}
}
