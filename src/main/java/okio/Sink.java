package okio;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * A byte sink that can also be flushed and closed, and that exposes a Timeout through timeout().
 */
public interface Sink extends Closeable, Flushable {

    /** Writes {@code byteCount} bytes of {@code source} to this sink. */
    void write(Buffer source, long byteCount) throws IOException;

    @Override
    void flush() throws IOException;

    Timeout timeout();

    /**
     * Because Sink is Closeable, it can be used in try-with-resources.
     */
    @Override
    void close() throws IOException;

}
