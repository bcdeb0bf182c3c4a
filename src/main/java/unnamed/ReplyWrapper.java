/*
 * Sits between the messenger and the caller and decodes the raw reply with the codec in
 * channel.third before handing it on.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * Decodes a reply with the channel's codec: role 0 a message reply for a ReplyHandler, role 1 a
 * method call's envelope for a ChannelResult (no reply means not implemented).
 */
public final class ReplyWrapper implements ReplyHandler {
    public final int role;
    public final LibboxPlatformHandler channel;
    public final Object handler;

    public ReplyWrapper(int role, LibboxPlatformHandler channel, Object handler) {
        this.role = role;
        this.channel = channel;
        this.handler = handler;
    }

    @Override
    public void onReply(Object reply) {
        // The reply must be the raw ByteBuffer or null; anything else fails this cast.
        ByteBuffer buffer = (ByteBuffer) reply;
        // In role 0 a null reply still goes through decodeMessage, which StandardCodec turns into
        // a null message.
        if (role == 0) {
            ((ReplyHandler) handler).onReply(((MessageEncoder) channel.third).decodeMessage(buffer));
        } else if (buffer == null) {
            ((ChannelResult) handler).notImplemented();
        } else {
            ((MethodCallCodec) channel.third).decodeEnvelope(buffer, (ChannelResult) handler);
        }
    }
}
