/*
 * Adapts one object to two jobs. As a key responder it passes each event on to a KeyEventChannel.
 * As a channel handler it decodes an incoming message with the owning channel's codec, calls the
 * handler, and encodes the answer into the reply. Role 2 serves plain messages, and every other
 * role is treated as a method call.
 */
package unnamed;

import android.util.Log;
import android.view.KeyEvent;

import java.nio.ByteBuffer;

/**
 * 通道适配器，按构造函数承担不同角色：KeyEventChannel 上的按键响应者；或消息通道的入站处理器
 * （role 2，由 HandlerHolder 应答）；或方法通道的入站处理器（role 9，由 ChannelCallHandler 应答）。
 * channel 是通道角色的 LibboxPlatformHandler，其 third 是编解码器。
 */
public final class ChannelAdapter implements KeyResponder {
    public final int role;
    public final Object channel;
    public final Object handler;

    /**
     * Role 0 with no channel; only handleEvent is meaningful for an adapter built this way.
     */
    public ChannelAdapter(KeyEventChannel keyEventChannel) {
        this(0, null, keyEventChannel);
    }

    public ChannelAdapter(int role, Object channel, Object handler) {
        this.role = role;
        this.channel = channel;
        this.handler = handler;
    }

    /**
     * The handler must be a KeyEventChannel, which holds only for adapters made by the
     * one-argument constructor.
     */
    @Override
    public void handleEvent(KeyEvent event, EventResponseCallback callback) {
        ((KeyEventChannel) handler).sendFlutterKeyEvent(event, callback);
    }

    /**
     * Called by the messenger with a message for this channel. A method call answers with a
     * success or error envelope, notImplemented with a null reply, and a handler that throws
     * with an error envelope.
     */
    public void onMessage(ByteBuffer message, ReplyHandler reply) {
        LibboxPlatformHandler owner = (LibboxPlatformHandler) channel;
        // The handler's return value is encoded and sent as the reply; decode or encode errors are
        // not caught here and propagate to the caller without a reply.
        if (role == 2) {
            MessageEncoder codec = (MessageEncoder) owner.third;
            reply.onReply(codec.encodeMessage(((HandlerHolder) handler).onMessage(codec.decodeMessage(message))));
            return;
        }
        MethodCallCodec codec = (MethodCallCodec) owner.third;
        // Decoding sits inside the try, so a corrupted call is answered with an error envelope
        // instead of being thrown to the messenger.
        try {
            ((ChannelCallHandler) handler).onMethodCall(codec.decodeMethodCall(message), new ChannelResult() {
                @Override
                public void success(Object result) {
                    reply.onReply(codec.encodeSuccessEnvelope(result));
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    reply.onReply(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
                }

                @Override
                public void notImplemented() {
                    // A null reply lets the caller tell not-implemented apart from a success with
                    // a null result, which still carries an envelope.
                    reply.onReply(null);
                }
            });
        } catch (Exception e) {
            Log.e("MethodChannel#" + owner.second, "Failed to handle method call", e);
            // The error code is always "error", and the message is the exception's message, which
            // may be null.
            reply.onReply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
        }
    }
}
