package h;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * A byte sink that can also be flushed and closed, and that exposes a v through timeout().
 */
public interface t extends Closeable, Flushable {

    /** Writes {@code byteCount} bytes of {@code source} to this sink. */
    void a(c_2 source, long byteCount) throws IOException;

    @Override
    void flush() throws IOException;

    v timeout();

    @Override
    void close() throws IOException;

}
