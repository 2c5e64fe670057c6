/*
 * Reads bytes from a wrapped InputStream through a fixed-size array and decodes the little-endian
 * shorts, ints, longs and byte strings that BufferedOutput writes. Single-byte and bulk reads can
 * be mixed: both drain bytes already held in the array before going to the stream.
 */
package com.zenrenor.support.buffer;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class BufferedInput {

    private InputStream in;

    private byte[] buffer;

    private int bufferSize;

    private int pos;

    private int count;

    public BufferedInput(InputStream in, int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("Buffer size must be greater than 0.");
        }
        bufferSize = size;
        this.in = in;
        buffer = new byte[bufferSize];
        pos = 0;
        count = 0;
    }

    public int read() throws IOException {
        // Refill only once every held byte is consumed; at end of stream count goes back to 0 so
        // pos and count stay equal and the next call asks the stream again.
        if (count == pos) {
            count = in.read(buffer);
            pos = 0;
            if (count == -1) {
                count = 0;
                return -1;
            }
        }
        return buffer[pos++] & 0xff;
    }

    public int read(byte[] bytes) throws IOException {
        return read(bytes, 0, bytes.length);
    }

    public int read(byte[] bytes, int off, int len) throws IOException {
        if (len == 0) return 0;
        // Nothing is held, so the stream fills the caller's range directly and may return fewer
        // than len bytes, or -1.
        if (pos == count) return in.read(bytes, off, len);
        int avail = count - pos;
        if (avail >= len) {
            System.arraycopy(buffer, pos, bytes, off, len);
            pos += len;
        } else {
            System.arraycopy(buffer, pos, bytes, off, avail);
            pos = count;
            // One stream read for the rest; at end of stream only the held bytes count, e.g. avail
            // 3 with -1 returns 3, and with 4 more bytes returns 7.
            int n = in.read(bytes, off + avail, len - avail);
            len = n == -1 ? avail : n + avail;
        }
        return len;
    }

    public String readString(int length) throws IOException {
        if (length == 0) return "";
        byte[] bytes = new byte[length];
        // Loops because a bulk read can return fewer bytes than asked; the bytes are decoded with
        // the platform default charset, as BufferedOutput.writeString encodes them.
        for (int off = 0, n; off < length; off += n) {
            if ((n = read(bytes, off, length - off)) == -1) throw new EOFException();
        }
        return new String(bytes);
    }

    public int readInt() throws IOException {
        // The first byte is the least significant, e.g. bytes 01 02 00 00 give 0x0201, which is
        // 513.
        return (read() | ((read()) << 8) | ((read()) << 16) | ((read()) << 24));
    }

    public long readLong() throws IOException {
        // The low half comes first; the mask keeps a negative low int from filling the high 32
        // bits with ones.
        return (readInt() & 0xffffffffL) | ((readInt() & 0xffffffffL) << 32);
    }

    public short readShort() throws IOException {
        return (short) (read() | (read() << 8));
    }

    public void close() throws IOException {
        in.close();
        count = pos = 0;
    }
}
