/*
 * Array type tags, null-string marker and xor key shared by the data streams.
 */
package com.jalrorel.game.kingdom;

public interface DataStreamExConst {

    boolean SIZE_TYPE_BYTE = true;

    byte T_ARRAY = 0;
    byte T_INT = 1;
    byte T_LONG = 2;
    byte T_FLOAT = 3;
    byte T_XINT = 4;

    String STR_NULL = "_1dRe3seTv3_";

    byte XOR = -83;

}
