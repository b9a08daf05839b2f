/*
 * Input stream wrapper that remembers end of stream: once the three-argument read sees -1, it sets
 * eof and returns -1 on every later call to that method without touching the underlying stream.
 */
package io.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StickyEofInputStream extends FilterInputStream
{
    public boolean eof;

    public StickyEofInputStream(final InputStream base) {
        super(base);
    }

    @Override
    public int read(final byte[] b, final int offset, final int length) throws IOException {
        if (!eof) {
            final int result = super.read(b, offset, length);
            if (result != -1)
                return result;
        }
        eof = true;
        return -1;
    }
}
