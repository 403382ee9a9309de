/*
 * Wraps a byte array as a Glide Resource. The array is held as given and never copied, getSize
 * reports its length, and recycle has nothing to free.
 */
package app.bytes;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

public class ByteArrayResource implements Resource {

    private final byte[] bytes;

    public ByteArrayResource(byte[] data) {
        // checkNotNull rejects null here, so get and getSize can use bytes without checks.
        this.bytes = Preconditions.checkNotNull(data);
    }

    @Override
    public void recycle() {
        // Nothing to release for byte array
    }

    @Override
    public Class getResourceClass() {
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
