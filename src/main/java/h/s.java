package h;

import java.util.Arrays;

/**
 * Byte string that refers to the segments of a buffer instead of copying them into one array.
 * {@link #f} holds the segment arrays; the first half of {@link #g} holds each segment's cumulative
 * end offset and the second half holds each segment's start position within its array.
 */
public final class s extends f_2 {
    /**
     * Parallel views of the same data: f[i] pairs with g[i] and g[i + f.length], so g is always
     * twice as long as f.
     */
    public final transient byte[][] f;
    public final transient int[] g;

    /**
     * Takes the first byteCount bytes of buffer by reference to its segment arrays, in buffer
     * order, and sets d on every segment it takes.
     */
    public s(c_2 buffer, int byteCount) {
        super(null); // Defer calling up to the constructor that takes a byte[].

        // Walk through the buffer to count how many segments we'll need.
        w.a(buffer.b, 0L, byteCount);
        int offset = 0;
        q s = buffer.a;
        int segmentCount = 0;
        while (offset < byteCount) {
            if (s.c == s.b) {
                throw new AssertionError("s.limit == s.pos"); // Empty segment.
            }
            segmentCount++;
            offset += s.c - s.b;
            s = s.f;
        }

        // Walk through the buffer again to assign segments and build the directory.
        this.f = new byte[segmentCount][];
        this.g = new int[segmentCount * 2];
        offset = 0;
        s = buffer.a;
        for (int i = 0; offset < byteCount; i++) {
            f[i] = s.a;
            offset += s.c - s.b;
            // Example: segments of 8 and 8 bytes with byteCount 10 give g = {8, 10, start0,
            // start1}.
            offset = (offset > byteCount) ? byteCount : offset; // Despite sharing more bytes, only report having up to byteCount.
            g[i] = offset;
            g[i + f.length] = s.b;
            s.d = true;
            s = s.f;
        }
    }

    @Override
    public String a() {
        return i().a();
    }

    @Override
    public String b() {
        return i().b();
    }

    @Override
    public f_2 c() {
        return i().c();
    }

    @Override
    public f_2 d() {
        return i().d();
    }

    @Override
    public int e() {
        // The last cumulative end is the total length.
        return g[f.length - 1];
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof f_2 && ((f_2) o).e() == e() && a(0, (f_2) o, 0, e());
    }

    @Override
    public f_2 f() {
        return i().f();
    }

    @Override
    public byte[] g() {
        // Segment i holds g[i] minus the previous end bytes, starting at g[i + f.length] in f[i].
        byte[] result = new byte[e()];
        int segmentCount = f.length;
        for (int i = 0, offset = 0 ; i < segmentCount; i++) {
            int directoryIndex = i + segmentCount;
            int segmentOffset = g[directoryIndex];
            int length = g[i] - offset;
            System.arraycopy(f[i], segmentOffset, result, offset, length);
            offset += length;
        }
        return result;
    }

    @Override
    public String h() {
        return i().h();
    }

    @Override
    public int hashCode() {
        // The hash is cached in b, and 0 means not yet computed, so content that hashes to 0 is
        // rehashed on every call.
        int result = b;
        if (result != 0) return result;

        result = 1;
        int segmentCount = f.length;
        for (int i = 0, offset = 0; i < segmentCount; i++) {
            byte[] bytes = f[i];
            int segmentOffset = g[i + segmentCount];
            int limit = g[i];
            // Walks only this segment's share of f[i], from its start position for limit - offset
            // bytes.
            for (int j = segmentOffset, count = limit - offset + segmentOffset; j < count; j++) {
                result = 31 * result + bytes[j];
            }
            offset = limit;
        }
        b = result;
        return result;
    }

    /**
     * Every method that delegates here copies all bytes first, so each such call costs a full
     * copy.
     */
    public final f_2 i() {
        return new f_2(g()); // Create a copy.
    }

    @Override
    public String toString() {
        return i().toString();
    }

    @Override
    public f_2 a(int beginIndex, int endIndex) {
        return i().a(beginIndex, endIndex);
    }

    /**
     * Searching for pos + 1 finds the first segment whose end is greater than pos. With ends {8,
     * 10}, pos 7 finds 8 at index 0, and pos 8 misses 9 and lands on insertion index 1.
     */
    public final int b(int pos) {
        // Search for the descriptor index among the limit offsets.
        int i = Arrays.binarySearch(g, 0, f.length, pos + 1);

        //  If we found an exact value, then we found it. If we didn't, binarySearch returns
        //  -(insertion_index + 1), and we want the segment after the insertion index, not the
        //  actual insertion index (which could be off the end of the array).
        return (i >= 0) ? i : ~i;
    }

    @Override
    public byte a(int pos) {
        // Rejects pos outside 0 to size - 1 before the search.
        w.a((long) g[f.length - 1], pos, 1L);
        int segmentIndex = b(pos);
        // The segment's logical start is the previous segment's end, or 0 for the first.
        int segmentOffset = (segmentIndex == 0) ? 0 : g[segmentIndex - 1];
        int directoryIndex = segmentIndex + f.length;
        int segmentPos = g[directoryIndex];
        return f[segmentIndex][(pos - segmentOffset) + segmentPos];
    }

    @Override
    public void a(c_2 buffer) {
        int segmentCount = f.length;
        for (int i = 0, offset = 0; i < segmentCount; i++) {
            int directoryIndex = i + segmentCount;
            int segmentOffset = g[directoryIndex];
            int length = g[i] - offset;
            q s = new q(f[i], segmentOffset, segmentOffset + length, true, false);
            if (buffer.a == null) {
                buffer.a = s.g = s.f = s;
            } else {
                buffer.a.g.a(s);
            }
            offset += length;
        }
        buffer.b += g[segmentCount - 1];
    }

    @Override
    public boolean a(int offset, f_2 other, int otherOffset, int byteCount) {
        // Out-of-range requests return false instead of throwing.
        if (offset < 0 || offset > e() - byteCount) return false;
        for (int i = b(offset); byteCount > 0; i++) {
            int segOffset = (i == 0) ? 0 : g[i - 1];
            // This equals g[i] - offset, the bytes left in segment i, capped at byteCount. With
            // ends {8, 10}, offset 6 and byteCount 4, it compares 2 bytes here and 2 in the next
            // segment.
            int count = Math.min(byteCount, (g[i] - segOffset) + segOffset - offset);
            if (!other.a(otherOffset, f[i],
                    (offset - segOffset) + g[i + f.length], count)) {
                return false;
            }
            otherOffset += count;
            offset += count;
            byteCount -= count;
        }
        return true;
    }

    @Override
    public boolean a(int offset, byte[] other, int otherOffset, int byteCount) {
        // Both ranges are checked up front, so the loop below stays inside both arrays.
        if (offset < 0 || offset > e() - byteCount
                || otherOffset < 0 || otherOffset > other.length - byteCount) {
            return false;
        }
        for (int i = b(offset); byteCount > 0; i++) {
            int segOffset = (i == 0) ? 0 : g[i - 1];
            int count = Math.min(byteCount, (g[i] - segOffset) + segOffset - offset);
            if (!w.a(f[i],
                    (offset - segOffset) + g[i + f.length], other, otherOffset, count)) {
                return false;
            }
            otherOffset += count;
            offset += count;
            byteCount -= count;
        }
        return true;
    }
}
