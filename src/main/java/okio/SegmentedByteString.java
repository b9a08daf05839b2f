package okio;

import java.util.Arrays;

/**
 * Byte string that refers to the segments of a buffer instead of copying them into one array.
 * {@link #segments} holds the segment arrays; the first half of {@link #directory} holds each
 * segment's cumulative end offset and the second half holds each segment's start position within
 * its array.
 */
public final class SegmentedByteString extends ByteString {
    /**
     * Parallel views of the same data: segments[i] pairs with directory[i] and
     * directory[i + segments.length], so directory is always twice as long as segments.
     */
    public final transient byte[][] segments;
    public final transient int[] directory;

    /**
     * Takes the first byteCount bytes of buffer by reference to its segment arrays, in buffer
     * order, and sets shared on every segment it takes.
     */
    public SegmentedByteString(Buffer buffer, int byteCount) {
        super(null); // Defer calling up to the constructor that takes a byte[].

        // Walk through the buffer to count how many segments we'll need.
        Util.checkOffsetAndCount(buffer.size, 0L, byteCount);
        int offset = 0;
        Segment s = buffer.head;
        int segmentCount = 0;
        // The size check above guarantees the buffer holds byteCount bytes, so the loop stops
        // before it runs past the last segment.
        while (offset < byteCount) {
            // An empty segment would repeat the previous end, and segment()'s binary search relies
            // on the ends rising strictly.
            if (s.limit == s.pos) {
                throw new AssertionError("s.limit == s.pos"); // Empty segment.
            }
            segmentCount++;
            offset += s.limit - s.pos;
            s = s.next;
        }

        // Walk through the buffer again to assign segments and build the directory.
        this.segments = new byte[segmentCount][];
        this.directory = new int[segmentCount * 2];
        offset = 0;
        s = buffer.head;
        for (int i = 0; offset < byteCount; i++) {
            segments[i] = s.data;
            offset += s.limit - s.pos;
            // Example: segments of 8 and 8 bytes with byteCount 10 give directory = {8, 10,
            // start0, start1}.
            offset = (offset > byteCount) ? byteCount : offset; // Despite sharing more bytes, only report having up to byteCount.
            directory[i] = offset;
            // This stores s.pos rather than 0 because a segment's data may begin partway into its
            // array.
            directory[i + segments.length] = s.pos;
            // This string keeps referring to s.data after the constructor returns, so each segment
            // taken is flagged shared.
            s.shared = true;
            s = s.next;
        }
    }

    @Override
    public String a() {
        return toByteString().a();
    }

    @Override
    public String b() {
        return toByteString().b();
    }

    @Override
    public ByteString c() {
        return toByteString().c();
    }

    @Override
    public ByteString d() {
        return toByteString().d();
    }

    @Override
    public int size() {
        // The last cumulative end is the total length.
        return directory[segments.length - 1];
    }

    @Override
    public boolean equals(Object o) {
        // Compares content only, so this equals a plain ByteString with the same bytes.
        // rangeEquals walks the segments without copying them.
        return o == this || o instanceof ByteString && ((ByteString) o).size() == size()
                && rangeEquals(0, (ByteString) o, 0, size());
    }

    @Override
    public ByteString f() {
        return toByteString().f();
    }

    @Override
    public byte[] toByteArray() {
        // Segment i holds directory[i] minus the previous end bytes, starting at
        // directory[i + segments.length] in segments[i].
        byte[] result = new byte[size()];
        int segmentCount = segments.length;
        for (int i = 0, offset = 0 ; i < segmentCount; i++) {
            int directoryIndex = i + segmentCount;
            int segmentOffset = directory[directoryIndex];
            // This is the segment's share: its end minus the previous end. Ends {8, 10} give
            // lengths 8 and then 2.
            int length = directory[i] - offset;
            System.arraycopy(segments[i], segmentOffset, result, offset, length);
            offset += length;
        }
        return result;
    }

    @Override
    public String h() {
        return toByteString().h();
    }

    @Override
    public int hashCode() {
        // The hash is cached in hashCode, and 0 means not yet computed, so content that hashes to 0
        // is rehashed on every call.
        int result = hashCode;
        if (result != 0) return result;

        result = 1;
        int segmentCount = segments.length;
        for (int i = 0, offset = 0; i < segmentCount; i++) {
            byte[] bytes = segments[i];
            int segmentOffset = directory[i + segmentCount];
            int limit = directory[i];
            // Walks only this segment's share of segments[i], from its start position for
            // limit - offset bytes.
            for (int j = segmentOffset, count = limit - offset + segmentOffset; j < count; j++) {
                // Starts at 1 and folds each byte in as 31 * result + byte, which gives the same
                // value as Arrays.hashCode(toByteArray()).
                result = 31 * result + bytes[j];
            }
            offset = limit;
        }
        hashCode = result;
        return result;
    }

    /**
     * Every method that delegates here copies all bytes first, so each such call costs a full
     * copy.
     */
    public final ByteString toByteString() {
        return new ByteString(toByteArray()); // Create a copy.
    }

    @Override
    public String toString() {
        return toByteString().toString();
    }

    @Override
    public ByteString substring(int beginIndex, int endIndex) {
        return toByteString().substring(beginIndex, endIndex);
    }

    /**
     * Searching for pos + 1 finds the first segment whose end is greater than pos. With ends {8,
     * 10}, pos 7 finds 8 at index 0, and pos 8 misses 9 and lands on insertion index 1.
     */
    public final int segment(int pos) {
        // Search for the descriptor index among the limit offsets.
        int i = Arrays.binarySearch(directory, 0, segments.length, pos + 1);

        //  If we found an exact value, then we found it. If we didn't, binarySearch returns
        //  -(insertion_index + 1), and we want the segment after the insertion index, not the
        //  actual insertion index (which could be off the end of the array).
        return (i >= 0) ? i : ~i;
    }

    @Override
    public byte getByte(int pos) {
        // Rejects pos outside 0 to size - 1 before the search.
        Util.checkOffsetAndCount((long) directory[segments.length - 1], pos, 1L);
        int segmentIndex = segment(pos);
        // The segment's logical start is the previous segment's end, or 0 for the first.
        int segmentOffset = (segmentIndex == 0) ? 0 : directory[segmentIndex - 1];
        int directoryIndex = segmentIndex + segments.length;
        int segmentPos = directory[directoryIndex];
        // With ends {8, 10} and pos 9, the segment is 1 and its logical start is 8. It reads index
        // 1 + directory[3] of segments[1].
        return segments[segmentIndex][(pos - segmentOffset) + segmentPos];
    }

    @Override
    public void write(Buffer buffer) {
        int segmentCount = segments.length;
        for (int i = 0, offset = 0; i < segmentCount; i++) {
            int directoryIndex = i + segmentCount;
            int segmentOffset = directory[directoryIndex];
            int length = directory[i] - offset;
            // Wraps the same array without copying it, flagged shared because this string still
            // refers to that array.
            Segment s =
                    new Segment(segments[i], segmentOffset, segmentOffset + length, true, false);
            if (buffer.head == null) {
                // An empty buffer gets s as a one-element circular list that points to itself.
                buffer.head = s.prev = s.next = s;
            } else {
                // head.prev is the tail of the circular list, so s goes after it and the bytes
                // stay in order.
                buffer.head.prev.push(s);
            }
            offset += length;
        }
        // The size grows once, by the total of all segment shares.
        buffer.size += directory[segmentCount - 1];
    }

    @Override
    public boolean rangeEquals(int offset, ByteString other, int otherOffset, int byteCount) {
        // Out-of-range requests return false instead of throwing.
        if (offset < 0 || offset > size() - byteCount) return false;
        // The range check above keeps i within segments until byteCount reaches 0.
        for (int i = segment(offset); byteCount > 0; i++) {
            // This is segment i's logical start: the previous segment's end, or 0 for the first
            // segment.
            int segOffset = (i == 0) ? 0 : directory[i - 1];
            // This equals directory[i] - offset, the bytes left in segment i, capped at byteCount.
            // With ends {8, 10}, offset 6 and byteCount 4, it compares 2 bytes here and 2 in the
            // next segment.
            int count = Math.min(byteCount, (directory[i] - segOffset) + segOffset - offset);
            // The index in segments[i] is the distance into the segment plus the segment's start
            // position in its array.
            if (!other.rangeEquals(otherOffset, segments[i],
                    (offset - segOffset) + directory[i + segments.length], count)) {
                return false;
            }
            otherOffset += count;
            offset += count;
            byteCount -= count;
        }
        return true;
    }

    @Override
    public boolean rangeEquals(int offset, byte[] other, int otherOffset, int byteCount) {
        // Both ranges are checked up front, so the loop below stays inside both arrays.
        if (offset < 0 || offset > size() - byteCount
                || otherOffset < 0 || otherOffset > other.length - byteCount) {
            return false;
        }
        for (int i = segment(offset); byteCount > 0; i++) {
            int segOffset = (i == 0) ? 0 : directory[i - 1];
            int count = Math.min(byteCount, (directory[i] - segOffset) + segOffset - offset);
            if (!Util.arrayRangeEquals(segments[i],
                    (offset - segOffset) + directory[i + segments.length], other, otherOffset,
                    count)) {
                return false;
            }
            otherOffset += count;
            offset += count;
            byteCount -= count;
        }
        return true;
    }
}
