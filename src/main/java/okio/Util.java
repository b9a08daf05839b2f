package okio;

import java.nio.charset.Charset;

public final class Util {
    /**
     * Looked up once by name. The Java platform always provides UTF-8.
     */
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    /** Throws if {@code offset} and {@code byteCount} do not fit within {@code size}. */
    public static void checkOffsetAndCount(long size, long offset, long byteCount) {
        // OR-ing keeps the sign bit if either value is negative. Subtracting rather than adding
        // offset + byteCount avoids long overflow.
        if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
            // For example, size 10, offset 2 and byteCount 9 fail because 10 - 2 = 8 is less than
            // 9.
            throw new ArrayIndexOutOfBoundsException(String.format("size=%s offset=%s byteCount=%s",
                    size, offset, byteCount));
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Throwable> void sneakyThrow2(Throwable t) throws T {
        // The cast is unchecked and erased, so a checked exception passes through without being
        // declared.
        throw (T) t;
    }

    /** Rethrows {@code t} without declaring it. */
    public static void sneakyRethrow(Throwable t) {
        Util.<RuntimeException>sneakyThrow2(t);
        // Never reached, since sneakyThrow2 always throws.
        throw null;
    }

    public static boolean arrayRangeEquals(
            byte[] first, int firstOffset, byte[] second, int secondOffset, int byteCount) {
        // No bounds check is done here, so callers must pass ranges that fit both arrays.
        for (int i = 0; i < byteCount; i++) {
            if (first[i + firstOffset] != second[i + secondOffset]) return false;
        }
        return true;
    }

    /** Reverses the byte order of {@code i}. */
    public static int reverseBytesInt(int i) {
        // Each byte is masked before shifting, so the top byte moves down with no sign fill.
        // 0x12345678 becomes 0x78563412.
        return ((i & 0xff000000) >>> 24)
                | ((i & 0x00ff0000) >>>  8)
                | ((i & 0x0000ff00) <<  8)
                | ((i & 0x000000ff) << 24);
    }

    /** Reverses the byte order of {@code s}. */
    public static short reverseBytesShort(short s) {
        // Masking to 16 bits first stops a negative short from sign-extending into the shifted
        // bits. 0x1234 becomes 0x3412.
        int i = s & 0xffff;
        return (short) (((i & 0xff00) >>> 8) | ((i & 0x00ff) << 8));
    }
}
