/*
 * Writes the length-prefixed formats that DataInputStreamEx reads. Each array writer sends an int
 * count and then the elements, and a null array is written as count 0, so it reads back as an
 * empty array. Booleans are packed eight per byte, lowest bit first, and unused high bits of the
 * last byte stay zero. writeXUTF passes strings through Utils before writeUTF and writes a marker
 * for null, which the reader turns back into null.
 */
package com.jalrorel.sdk;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataOutputStreamEx extends DataOutputStream
{
    public DataOutputStreamEx(OutputStream out) {
        super(out);
    }
    
    /**
     * Every array count is written here as a four-byte big-endian int, which readLength reads
     * back.
     */
    private final void writeLength(int length) throws IOException {
        writeInt(length);
    }
    
    /**
     * Reads from in until it reports end of stream and returns the number of bytes written,
     * without closing in.
     */
    public final int copy(InputStream in) throws IOException {
        byte[] buf = new byte[2048];
        int len;
        int total = 0;
        
        while ((len = in.read(buf)) != -1) {
            total += len;
            write(buf, 0, len);
        }
        
        return total;
    }
    
    public final void writeBooleans(boolean[] array) throws IOException {
        if(array == null) {
            writeLength(0);
        }
        else {
            writeLength(array.length);
            
            if(array.length > 0)
            {
                // Rounds up: 10 flags take 2 bytes, and the upper 6 bits of the second byte stay
                // zero.
                int byteCount = array.length/8 + ((array.length % 8 > 0) ? 1 : 0);
                byte[] bytes = new byte[byteCount];
                
                int sh=0, ctr=0;
                for(int i=0; i<array.length; i++)
                {
                    if(array[i]) {
                        // Flag i sets bit i%8 of byte i/8; for example, flags {true, false, true}
                        // give the single byte 0x05.
                        bytes[ctr] |= (0x01 << sh);
                    }
                    sh++;
                    if(sh > 7) {
                        ctr++;
                        sh=0;
                    }
                }
                
                // The packed bytes are written in one call after the count prefix.
                write(bytes);
            }
        }
    }
    
    public final void writeBytes(byte[] array) throws IOException {
        if(array == null) {
            writeLength(0);
        }
        else {
            writeLength(array.length);
            for(int i=0; i < array.length; i++)
            {
                writeByte(array[i]);
            }
        }
    }
    
    public final void writeFloats(float[] array) throws IOException {
        if(array == null) {
            writeLength(0);
        }
        else {
            writeLength(array.length);
            for(int i=0; i < array.length; i++)
            {
                writeFloat(array[i]);
            }
        }
    }
    
    public final void writeInts(int[] array) throws IOException {
        if(array == null) {
            writeLength(0);
        }
        else {
            writeLength(array.length);
            for(int i=0; i < array.length; i++)
            {
                writeInt(array[i]);
            }
        }
    }
    
    public final void writeLongs(long[] array) throws IOException {
        if(array == null) {
            writeLength(0);
        }
        else {
            writeLength(array.length);
            for(int i=0; i < array.length; i++)
            {
                writeLong(array[i]);
            }
        }
    }
    
    public final void writeXInt(XInt i) throws IOException {
        i.writeTo(this);
    }
    
    public final void writeXInts(XInt[] array) throws IOException {
        if(array == null) {
            writeLength(0);
        }
        else {
            writeLength(array.length);
            for(int i=0; i < array.length; i++)
            {
                // A null element throws NullPointerException in writeXInt when i.writeTo is
                // called.
                writeXInt(array[i]);
            }
        }
    }
    
    public final void writeXUTF(String str) throws IOException {
    	// a null is written as a marker string
    	str = (str == null) ? "_1dRe3seTv3_" : str;
    	// Converts the string with Utils.string2UtfBytes and passes the bytes to Utils.encodeBytes
    	// with the value of HCLib.counter.get(). writeUTF then writes the result with a two-byte
    	// length and throws UTFDataFormatException if it is longer than 65535 bytes.
    	writeUTF(Utils.encodeBytes(Utils.string2UtfBytes(str, false), HCLib.counter.get()));
    }
    
    public final void writeXUTFs(String[] array) throws IOException {
        if(array == null) {
            writeLength(0);
        }
        else {
            writeLength(array.length);
            for(int i=0; i < array.length; i++)
            {
                // Null entries come back as null, because writeXUTF writes the marker for them,
                // while a null array comes back as an empty one.
                writeXUTF(array[i]);
            }
        }
    }
}
