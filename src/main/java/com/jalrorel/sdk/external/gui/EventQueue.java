/*
 * Thread-shared FIFO queue of input events, each holding a type, a key code and a timestamp. push
 * appends under the vector's lock, poll removes and returns the oldest event or null when empty,
 * and clear drops everything. Errors inside these calls are printed and swallowed rather than
 * thrown.
 */
package com.jalrorel.sdk.external.gui;

import java.util.Vector;

class EventQueue{

    private final Vector events=new Vector(10);

    public PendingEvent poll(){
        PendingEvent event=null;
        if (events.size()>0){
            synchronized(events){
                try{
                    event=(PendingEvent)events.elementAt(0);
                    events.removeElementAt(0);
                }catch(Throwable ex){
                    ex.printStackTrace();
                }
            }
        }
        return event;
    }

    public void push(int type, int keyCode, long time){
        synchronized(events){
            try{
                events.addElement(new PendingEvent(type, keyCode, time));
                // When a push makes the queue exceed 100 entries, the whole backlog is discarded,
                // including the event just added.
                if (events.size()>100) {
                    clear();
                }
            }catch(Throwable ex){
                ex.printStackTrace();
            }
        }
    }

    public final void clear(){
        synchronized(events){
            events.removeAllElements();
        }
    }

    static class PendingEvent {
        public int type=-1;
        public int keyCode=-1;
        public long time=-1;

        public PendingEvent(int type, int keyCode, long time) {
            this.type=type;
            this.keyCode=keyCode;
            this.time=time;
        }
    }
}
