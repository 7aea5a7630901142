/*
 * A last-in, first-out stack of ints held in an array that grows by 32 slots whenever a push finds
 * it full. pop() on an empty stack throws EmptyStackException.
 */
package com.jalrorel.sdk;

import java.util.EmptyStackException;

public class StackInt {
    private int size = 0;
    private int capacity = 0;
    private int[] data = null;

    public StackInt() {
        // Starts with 64 slots.
        this(64);
    }

    public StackInt(final int initialCapacity) {
        // An initial capacity of 0 still works, since the first push grows the array to 32 slots.
        this.capacity = initialCapacity;
        this.size = 0;
        this.data = new int[initialCapacity];
    }

    private void grow() {
        int[] newData = new int[this.data.length + 32];
        System.arraycopy(this.data, 0, newData, 0, this.data.length);
        this.data = newData;
        this.capacity = this.data.length;
    }

    public int pop() {
        if (this.size <= 0) {
            throw new EmptyStackException();
        }
        // Only the size is lowered; the array is never shrunk.
        return this.data[--this.size];
    }

    public void push(final int value) {
        if (this.size >= this.capacity) {
            this.grow();
        }
        this.data[this.size++] = value;
    }
}
