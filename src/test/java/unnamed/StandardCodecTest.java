/*
 * Checks StandardCodec.INSTANCE in both directions. Every supported value type survives
 * encodeMessage and decodeMessage, a method call survives its encode and decode, and success and
 * error envelopes reach a ChannelResult. Trailing bytes, malformed buffers, missing required
 * fields and unsupported types must all throw IllegalArgumentException.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class StandardCodecTest {
    private final StandardCodec codec = StandardCodec.INSTANCE;

    private Object roundTrip(Serializable value) {
        return codec.decodeMessage(codec.encodeMessage(value));
    }

    /**
     * Copies the remaining bytes followed by one zero byte and flips the result for reading. A
     * strict decoder must reject the extra byte. Writing consumes the source buffer, so each input
     * is encoded just before being passed in.
     */
    private static ByteBuffer withExtraByte(ByteBuffer buffer) {
        ByteBuffer out = ByteBuffer.allocate(buffer.remaining() + 1);
        out.put(buffer).put((byte) 0).flip();
        return out;
    }

    @Test
    public void messagesRoundTripEveryCarriedType() {
        // Null has no encoded form: encoding null gives null, and decoding a null buffer gives
        // null.
        assertNull(codec.encodeMessage(null));
        assertNull(codec.decodeMessage(null));
        assertEquals(Boolean.TRUE, roundTrip(true));
        assertEquals(Boolean.FALSE, roundTrip(false));
        assertEquals(-7, roundTrip(-7));
        assertEquals(Long.MIN_VALUE + 3, roundTrip(Long.MIN_VALUE + 3));
        assertEquals(-2.5, roundTrip(-2.5));
        assertEquals("héllo 世界", roundTrip("héllo 世界"));
        // 200 characters that take two UTF-8 bytes each. The 400-byte length checks that the
        // length is counted in bytes, not characters.
        String longText = "é".repeat(200);
        assertEquals(longText, roundTrip(longText));
        // 70000 bytes, with non-zero values at both ends so that truncation or an offset error
        // would change the result.
        byte[] bytes = new byte[70000];
        bytes[0] = -1;
        bytes[69999] = 42;
        assertArrayEquals(bytes, (byte[]) roundTrip(bytes));

        // The double sits at offset 5 and must be padded to offset 8.
        ArrayList<Object> list = new ArrayList<>(Arrays.asList("x", 1.5, null, 3L));
        // The expected length fixes the alignment padding in place, so any change to how the
        // double is aligned would change this number.
        assertEquals(26, codec.encodeMessage(list).remaining());
        assertEquals(list, roundTrip(list));

        HashMap<Object, Object> map = new HashMap<>();
        map.put("k", Arrays.asList(1, "v"));
        // Keys of different types (String, Integer, Boolean) and a null value must all survive.
        map.put(2, null);
        map.put(true, 0.25);
        assertEquals(map, roundTrip(map));
    }

    @Test
    public void methodCallRoundTrips() {
        HashMap<String, Object> args = new HashMap<>();
        args.put("port", 8443);
        ChannelCall call = codec.decodeMethodCall(codec.encodeMethodCall(new ChannelCall("startTunnel", args)));
        assertEquals("startTunnel", call.method);
        assertEquals(args, call.arguments);
    }

    /**
     * Keeps every callback in arrival order, so that one list comparison can check both which
     * callbacks were made and their arguments.
     */
    static final class RecordingResult implements ChannelResult {
        final List<Object> calls = new ArrayList<>();

        @Override
        public void success(Object result) {
            calls.add(Arrays.asList("success", result));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            calls.add(Arrays.asList("error", errorCode, errorMessage, errorDetails));
        }

        @Override
        public void notImplemented() {
            calls.add("notImplemented");
        }
    }

    @Test
    public void envelopesReachTheResult() {
        RecordingResult result = new RecordingResult();
        codec.decodeEnvelope(codec.encodeSuccessEnvelope(Arrays.asList(1.5, "ok")), result);
        codec.decodeEnvelope(codec.encodeErrorEnvelope("E1", "bad", 3), result);
        // An error envelope may carry a null message and null details. Only a null code is
        // rejected, as the corrupted-input test shows.
        codec.decodeEnvelope(codec.encodeErrorEnvelope("E2", null, null), result);
        assertEquals(Arrays.asList(
                Arrays.asList("success", Arrays.asList(1.5, "ok")),
                Arrays.asList("error", "E1", "bad", 3),
                Arrays.asList("error", "E2", null, null)), result.calls);
    }

    @Test
    public void corruptedInputIsRejected() {
        RecordingResult result = new RecordingResult();
        List<Runnable> corrupt = Arrays.asList(
                () -> codec.decodeEnvelope(withExtraByte(codec.encodeSuccessEnvelope("ok")), result),
                () -> codec.decodeEnvelope(withExtraByte(codec.encodeErrorEnvelope("E", "m", null)), result),
                () -> codec.decodeEnvelope(ByteBuffer.wrap(new byte[]{2, 0}), result),
                () -> codec.decodeEnvelope(codec.encodeErrorEnvelope(null, "m", null), result),
                () -> codec.decodeMessage(withExtraByte(codec.encodeMessage("ok"))),
                () -> codec.decodeMessage(ByteBuffer.wrap(new byte[]{99})),
                () -> codec.decodeMethodCall(codec.encodeMethodCall(new ChannelCall(null, 1))),
                () -> codec.encodeMessage(new java.util.Date()));
        // Only IllegalArgumentException counts as a rejection. Any other exception escapes and
        // fails the test.
        for (int i = 0; i < corrupt.size(); i++) {
            try {
                corrupt.get(i).run();
                fail("case " + i + " accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
        // None of the rejected envelopes reached the result, so validation happens before any
        // callback.
        assertEquals(0, result.calls.size());
    }
}
