/*
 * Turns method calls and their success or error answers into bytes and back. In StandardCodec an
 * envelope's first byte is 0 for success and 1 for error.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * Encodes method calls and their answers: a success envelope carries the result, an error
 * envelope the code, message and details.
 */
public interface MethodCallCodec {
    ByteBuffer encodeMethodCall(ChannelCall call);

    ChannelCall decodeMethodCall(ByteBuffer message);

    ByteBuffer encodeSuccessEnvelope(Object result);

    ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails);

    /**
     * Hands the envelope's success value or error to result.
     */
    void decodeEnvelope(ByteBuffer envelope, ChannelResult result);
}
