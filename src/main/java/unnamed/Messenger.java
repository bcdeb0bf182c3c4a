/*
 * Contract for the binary messenger: send posts bytes to a named channel, and setMessageHandler
 * registers the adapter for that channel's incoming messages.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * Flutter's binary messenger: messages by channel name, each answered through a ReplyHandler.
 */
public interface Messenger {
    void send(String channel, ByteBuffer message, ReplyHandler callback);

    void setMessageHandler(String channel, ChannelAdapter handler);
}
