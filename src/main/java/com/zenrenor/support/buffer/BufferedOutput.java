/*
 * Gathers bytes in a fixed-size array and hands the whole array to a wrapped OutputStream each
 * time it fills, with little-endian helpers that match BufferedInput. Bytes still in the array
 * reach the stream only through flush, so a writer must end with flush.
 */
package com.zenrenor.support.buffer;

import java.io.IOException;
import java.io.OutputStream;

public class BufferedOutput {

    private int bufferSize;

    private OutputStream out;

    private byte[] buffer;

    private int pos;

    /**
     * Total bytes passed in, including those already handed to the stream.
     */
    private int count;

    public BufferedOutput(OutputStream out, int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("Buffer size must be greater than 0.");
        }
        bufferSize = size;
        this.out = out;
        buffer = new byte[bufferSize];
        pos = 0;
        count = 0;
    }

    public void write(byte b) throws IOException {
        buffer[pos++] = b;
        ++count;
        // A full array is written whole and refilling starts at 0, so pos never rests at
        // bufferSize.
        if (pos == bufferSize) {
            out.write(buffer);
            pos = 0;
        }
    }

    public void writeLong(long value) throws IOException {
        write((byte) (value & 0xff));
        write((byte) ((value >> 8) & 0xff));
        write((byte) ((value >> 16) & 0xff));
        write((byte) ((value >> 24) & 0xff));
        write((byte) ((value >> 32) & 0xff));
        write((byte) ((value >> 40) & 0xff));
        write((byte) ((value >> 48) & 0xff));
        write((byte) ((value >> 56) & 0xff));
    }

    public void writeString(String s) throws IOException {
        write(s.getBytes());
    }

    public void writeShort(short value) throws IOException {
        write((byte) (value & 0xff));
        write((byte) ((value >> 8) & 0xff));
    }

    /**
     * Writes only the filled part of the array; with close set, the wrapped stream is closed as
     * well.
     */
    public void flush(boolean close) throws IOException {
        if (pos != 0) {
            out.write(buffer, 0, pos);
            pos = 0;
        }
        if (close) out.close();
    }

    public void write(byte[] bytes) throws IOException {
        write(bytes, 0, bytes.length);
    }

    public void write(byte[] bytes, int off, int len) throws IOException {
        if (len == 0) return;
        count += len;
        // The >= also drains an array filled exactly. E.g. size 8, pos 5, len 10: 3 bytes complete
        // the array, which is written, and the other 7 are kept with pos 7.
        while (pos + len >= bufferSize) {
            int c = bufferSize - pos;
            System.arraycopy(bytes, off, buffer, pos, c);
            out.write(buffer);
            len -= c;
            off += c;
            pos = 0;
        }
        if (len > 0) {
            System.arraycopy(bytes, off, buffer, pos, len);
            pos += len;
        }
    }
}
