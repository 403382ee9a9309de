package app.bytes;

import j3.k_2;

import r2.c_2;

/**
 * Wraps a byte array whose size is reported as its length.
 */
public class ByteArrayResource implements c_2 {

    private final byte[] bytes;

    public ByteArrayResource(byte[] data) {
        // The array is kept as given.
        this.bytes = (byte[]) k_2.d(data);
    }

    /**
     * Release frees nothing; the array stays referenced.
     */
    @Override
    public void a() {
        // Nothing to release for byte array
    }

    @Override
    public Class b() {
        return byte[].class;
    }

    @Override
    public byte[] get() {
        return bytes;
    }

    @Override
    public int getSize() {
        return bytes.length;
    }
}
