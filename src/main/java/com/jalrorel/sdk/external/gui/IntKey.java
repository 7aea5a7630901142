/*
 * Mutable int wrapper usable as a hash key, equal and hashed by value; its value must not change
 * while it is a key in a table.
 */
package com.jalrorel.sdk.external.gui;

class IntKey {
        public int value = 0;


        public IntKey() {
        }

        public IntKey(int i) {
            value=i;
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof IntKey) && ((IntKey) o).value == value;
        }

        @Override
        public int hashCode() {
            return value;
        }
    }
