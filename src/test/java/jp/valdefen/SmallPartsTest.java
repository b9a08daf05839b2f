/*
 * Unit tests for small helpers: an input stream that keeps reporting its end once reached, offset
 * checks and byte utilities, preference writes through apply, and the JSON shape of analytics
 * events.
 */
package jp.valdefen;

import static jp.valdefen.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.zippy.SharedPreferencesCompat;
import com.linecorp.common.android.growthy.GrowthyCustomEvent;
import com.linecorp.common.android.growthy.GrowthySequentialEvent;

import io.stream.StickyEofInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import okio.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {

    @Test
    public void endOfStreamStaysEnded() throws IOException {
        // A base stream that has more data after reporting its end once.
        InputStream flaky = new InputStream() {
            private int calls;

            @Override
            public int read() {
                return -1;
            }

            @Override
            public int read(byte[] b, int off, int len) {
                // The first read yields one byte, the second reports the end, and any later read
                // would yield data again.
                calls++;
                if (calls == 2) {
                    return -1;
                }
                b[off] = 42;
                return 1;
            }
        };
        StickyEofInputStream in = new StickyEofInputStream(flaky);
        byte[] buffer = new byte[4];
        assertEquals(1, in.read(buffer, 0, 4));
        assertEquals(-1, in.read(buffer, 0, 4));
        // The third read must still report the end even though the base stream would now return a
        // byte.
        assertEquals(-1, in.read(buffer, 0, 4));
        assertTrue(in.eof);
    }

    @Test
    public void byteHelpers() {
        Util.checkOffsetAndCount(10, 2, 8);
        // Each row is size, offset, count: 2+9 runs past 10, offset -1 is negative, offset 11 lies
        // past the end, and count -1 is negative.
        for (long[] bad : new long[][] { { 10, 2, 9 }, { 10, -1, 1 }, { 10, 11, 0 }, { 10, 0, -1 } }) {
            try {
                Util.checkOffsetAndCount(bad[0], bad[1], bad[2]);
                throw new AssertionError("accepted " + bad[1] + "+" + bad[2] + " in " + bad[0]);
            } catch (ArrayIndexOutOfBoundsException expected) {
            }
        }
        // Byte order is reversed: 12 34 56 78 becomes 78 56 34 12.
        assertEquals(0x78563412, Util.reverseBytesInt(0x12345678));
        assertEquals((short) 0x3412, Util.reverseBytesShort((short) 0x1234));
        // Compares {2,3} at index 1 of both arrays, which match; the next line compares {1,2} with
        // {9,2} from index 0, which differ.
        assertTrue(Util.arrayRangeEquals(new byte[] { 1, 2, 3, 4 }, 1, new byte[] { 9, 2, 3 }, 1, 2));
        assertFalse(Util.arrayRangeEquals(new byte[] { 1, 2, 3, 4 }, 0, new byte[] { 9, 2, 3 }, 0, 2));
    }

    @Test
    public void preferencesApplyIsWritten() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // The value must be readable at once from the same preferences object after apply.
        SharedPreferencesCompat.apply(prefs.edit().putString("k", "v"));
        assertEquals("v", prefs.getString("k", null));
    }

    @Test
    public void growthyEventsAsJson() throws Exception {
        JSONObject custom = new GrowthyCustomEvent("stage_clear", new JSONObject().put("stage", 3)).toJsonObject();
        assertEquals("stage_clear", custom.getString("eventName"));
        assertEquals(3, custom.getJSONObject("params").getInt("stage"));
        // A null params object leaves the params key out entirely.
        assertFalse(new GrowthyCustomEvent("open", null).toJsonObject().has("params"));

        JSONObject sequence = new GrowthySequentialEvent("tutorial_2", 1, Collections.singletonMap("from", "push")).toJsonObject();
        // seqName is fixed; the first constructor argument becomes seqValue and the second becomes
        // userState.
        assertEquals("INFLOW_SEQUENTIAL", sequence.getString("seqName"));
        assertEquals("tutorial_2", sequence.getString("seqValue"));
        assertEquals(1, sequence.getInt("userState"));
        assertEquals("push", sequence.getJSONObject("extra").getString("from"));
        // A null extra map still yields an empty extra object, not a missing key.
        assertEquals(0, new GrowthySequentialEvent("x", 0, null).toJsonObject().getJSONObject("extra").length());
    }
}
