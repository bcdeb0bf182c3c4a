/*
 * Converts plain channel messages to and from bytes; StandardCodec maps null to null in both
 * directions.
 */
package unnamed;

import java.io.Serializable;
import java.nio.ByteBuffer;

public interface MessageEncoder {
    ByteBuffer encodeMessage(Serializable message);

    Object decodeMessage(ByteBuffer message);
}
