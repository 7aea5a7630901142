package com.jalrorel.game.kingdom;

import com.jalrorel.sdk.XInt;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writer for the format read by DataInputStreamExOLD. Every array is prefixed with a one-byte
 * size.
 */
public class DataOutputStreamExOLD extends DataOutputStream implements DataStreamExConst {

    public DataOutputStreamExOLD(OutputStream os) {
        super(os);
    }


    /**
     * Write array of booleans
     *
     * @param arr data to write
     * @throws java.io.IOException if errors
     */
    public final void writeBooleans(boolean arr[]) throws IOException {
        // Null is written as size 0, so it reads back as an empty array, not null.
        if (arr == null) {
            writeSize(0);
        } else {
            writeSize(arr.length);
            if (arr.length > 0) {
                // ceil(n/8) bytes; unused high bits of the last byte stay 0.
                int data_size = (arr.length / 8) + ((arr.length % 8 > 0) ? 1 : 0);
                byte[] data = new byte[data_size];
                int _byte = 0, _bit = 0;
                for (int _bool = 0; _bool < arr.length; _bool++) {
                    if (arr[_bool]) {
                        data[_byte] |= (1 << _bit);
                    }
                    _bit++;
                    if (_bit > 7) {
                        _bit = 0;
                        _byte++;
                    }
                }
                write(data);
            }
        }
    }

    /**
     * Write array of ints
     *
     * @param arr data to write
     * @throws java.io.IOException if errors
     */
    public final void writeInts(int arr[]) throws IOException {
        if (arr == null) {
            writeSize(0);
        } else {
            writeSize(arr.length);
            for (int i = 0; i < arr.length; i++) {
                writeInt(arr[i]);
            }
        }
    }


    /**
     * Write array of longs (64bit)
     *
     * @param arr data to write
     * @throws java.io.IOException if errors
     */
    public final void writeLongs(long arr[]) throws IOException {
        if (arr == null) {
            writeSize(0);
        } else {
            writeSize(arr.length);
            for (int i = 0; i < arr.length; i++) {
                writeLong(arr[i]);
            }
        }
    }

    /**
     * Write array of floats
     *
     * @param arr data to write
     * @throws java.io.IOException if errors
     */
    public final void writeFloats(float arr[]) throws IOException {
        if (arr == null) {
            writeSize(0);
        } else {
            writeSize(arr.length);
            for (int i = 0; i < arr.length; i++) {
                writeFloat(arr[i]);
            }
        }
    }

    /**
     * Write array of XIntOld
     *
     * @param arr data to write
     * @throws java.io.IOException if errors
     */
    public final void writeXInts(XIntOld arr[]) throws IOException {
        if (arr == null) {
            writeSize(0);
        } else {
            writeSize(arr.length);
            for (int i = 0; i < arr.length; i++) {
                arr[i].write(this);
            }
        }
    }

    // for new API

    public final void writeNewXInts(XInt arr[]) throws IOException {
        // arr must be non-null here, unlike writeXInts.
        XIntOld tmp[] = XIntOld.createArray(arr.length, 0);
        for (int i = 0; i < arr.length; i++) {
            tmp[i].set(arr[i].get());
        }
        writeXInts(tmp);
    }

    public final void writeNewXInt(XInt in) throws IOException {
        // No size prefix, matching readNewXInt.
        new XIntOld(in.get()).write(this);
    }

    /*
     * Write array size
     */
    private final void writeSize(int size) throws IOException {
        // At most 127 elements. A larger array throws before any of its bytes are written.
        if (size > Byte.MAX_VALUE) {
            throw new IOException("size > Byte.MAX_VALUE " + size);
        } else {
            writeByte(size);
        }
    }

}
