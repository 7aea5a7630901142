/*
 * Reads the compact binary layout of DataOutputStreamExOLD: every array starts with a one-byte
 * length, booleans are packed eight per byte, nested arrays carry a type tag from
 * DataStreamExConst, and strings are stored as hex text under an xor key. Each reader takes
 * exactly the bytes its writer produced, so calls must follow the order the data was written in.
 * The overloads taking an array read a fresh array and copy it into the caller's, and the NewXInt
 * methods convert XIntOld values into XInt.
 */
package com.jalrorel.game.kingdom;

import com.jalrorel.game.kingdom.currentdata.Profile;
import com.jalrorel.sdk.Utils;
import com.jalrorel.sdk.XInt;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataInputStreamExOLD extends DataInputStream implements DataStreamExConst {

    public DataInputStreamExOLD(InputStream is) {
        super(is);
    }

    /**
     * Read array of booleans
     *
     * @return parsed booleans
     * @throws java.io.IOException if errors
     */
    public final boolean[] readBooleans() throws IOException {
        boolean[] ret_val = new boolean[readSize()];
        // A zero length reads no payload bytes and returns an empty array.
        if (ret_val.length > 0) {
            // The length is rounded up to whole bytes: 10 booleans take 1 + 1 = 2 bytes, with flag
            // 0 in the lowest bit of byte 0 and flag 8 in the lowest bit of byte 1.
            int data_size = (ret_val.length / 8) + ((ret_val.length % 8 > 0) ? 1 : 0);
            byte[] data = new byte[data_size];
            readFully(data);
            int _byte = 0, _bit = 0;
            for (int _bool = 0; _bool < ret_val.length; _bool++) {
                ret_val[_bool] = ((((data[_byte] >> _bit) & 1) == 1));
                _bit++;
                if (_bit > 7) {
                    _bit = 0;
                    _byte++;
                }
            }
        }
        return ret_val;
    }

    public final void readBooleans(boolean[] out) throws IOException {
        boolean tmp[] = readBooleans();
        // The copy length comes from the stream, not from out, so out must be at least as long as
        // the stored array.
        for (int i = 0; i < tmp.length; i++) {
            out[i] = tmp[i];
        }
    }

    /**
     * Read array of int
     *
     * @return parsed ints
     * @throws java.io.IOException if errors
     */
    public final int[] readInts() throws IOException {
        int[] ret_val = new int[readSize()];
        for (int i = 0; i < ret_val.length; i++) {
            ret_val[i] = readInt();
        }
        return ret_val;
    }

    public final void readInts(int[] out) throws IOException {
        int tmp[] = readInts();
        for (int i = 0; i < tmp.length; i++) {
            out[i] = tmp[i];
        }
    }

    /**
     * Read array of longs (64bit)
     *
     * @return parsed longs
     * @throws java.io.IOException if errors
     */
    public final long[] readLongs() throws IOException {
        long[] ret_val = new long[readSize()];
        for (int i = 0; i < ret_val.length; i++) {
            ret_val[i] = readLong();
        }
        return ret_val;
    }

    public final void readLongs(long[] out) throws IOException {
        long tmp[] = readLongs();
        for (int i = 0; i < tmp.length; i++) {
            out[i] = tmp[i];
        }
    }

    /**
     * Read array of floats
     *
     * @return parsed floats
     * @throws java.io.IOException if errors
     */
    public final float[] readFloats() throws IOException {
        float[] ret_val = new float[readSize()];
        for (int i = 0; i < ret_val.length; i++) {
            ret_val[i] = readFloat();
        }
        return ret_val;
    }

    public final void readFloats(float[] out) throws IOException {
        float tmp[] = readFloats();
        for (int i = 0; i < tmp.length; i++) {
            out[i] = tmp[i];
        }
    }

    /**
     * Read array of XIntOld
     *
     * @return parsed XIntOld
     * @throws java.io.IOException if errors
     */
    public final XIntOld[] readXInts() throws IOException {
        XIntOld[] ret_val = XIntOld.createArray(readSize(), 0);
        for (int i = 0; i < ret_val.length; i++) {
            // Each element deserializes itself from this stream in turn.
            ret_val[i].read(this);
        }
        return ret_val;
    }

    public final void readXInts(XIntOld[] out) throws IOException {
        XIntOld[] tmp = readXInts();
        for (int i = 0; i < tmp.length; i++) {
            out[i] = tmp[i];
        }
    }

    // for new API

    public final void readNewXInts(XInt[] out) throws IOException {
        // tmp is sized from out, so the conversion loop covers every slot of out while readXInts
        // fills tmp using the stream's own count.
        XIntOld tmp[] = XIntOld.createArray(out.length, 0);
        readXInts(tmp);
        for (int i = 0; i < tmp.length; i++) {
            out[i] = new XInt(tmp[i].get());
        }
    }

    public final void readNewXInt(XInt out) throws IOException {
        // Reads one value in the XIntOld format and stores its plain value into the caller's XInt.
        XIntOld o = new XIntOld(0);
        o.read(this);
        out.set(o.get());
    }

    /**
     * Read array of arrays (int/long/float/xint)
     *
     * @return parsed data; cast res::(int[][] long[][] float[][] XIntOld[][])
     * @throws java.io.IOException if errors
     */
    public final Object readArrayOfArrays() throws IOException {
        // Layout is outer count, one type byte, then that many inner arrays each with its own
        // length prefix; e.g. count 2, T_INT, then two int arrays yield an int[2][]. An unknown
        // type throws before any inner array is read.
        int size = readSize();
        byte type = readByte();
        Object[] os;
        switch (type) {
            case T_INT:
                os = new int[size][];
                break;
            case T_LONG:
                os = new long[size][];
                break;
            case T_FLOAT:
                os = new float[size][];
                break;
            case T_XINT:
                os = new XIntOld[size][];
                break;
            default:
                throw new IOException("wrong arr type: " + type);
        }
        for (int i = 0; i < size; i++) {
            switch (type) {
                case T_INT:
                    ((int[][]) os)[i] = readInts();
                    break;
                case T_LONG:
                    ((long[][]) os)[i] = readLongs();
                    break;
                case T_FLOAT:
                    ((float[][]) os)[i] = readFloats();
                    break;
                case T_XINT:
                    ((XIntOld[][]) os)[i] = readXInts();
                    break;
            }
        }
        return os;
    }

    /**
     * Read String (xor encoding)
     *
     * @return parsed string
     * @throws java.io.IOException if errors
     */
    public final String readXoredUTF() throws IOException {
        // The UTF text is turned back into bytes by Profile.hexToBytes with the XOR key, then
        // decoded into a string.
        String ret_val = Utils.utfBytes2String(Profile.hexToBytes(readUTF(), XOR, true), true);
        // A stored STR_NULL marker comes back as null.
        if (STR_NULL.equals(ret_val)) {
            ret_val = null;
        }
        return ret_val;
    }

    /*
     * Read array size
     */
    private final int readSize() throws IOException {
        // The mask reads the byte as unsigned, so sizes range 0 to 255; a stored -1 gives 255.
        return (readByte() & 0xff);
    }

}
