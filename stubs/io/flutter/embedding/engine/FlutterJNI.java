// Stand-in for the Flutter engine (io.flutter.embedding.engine.FlutterJNI), which is also the app's
// binary messenger. The Dart side is played by whoever holds it: dartHandlers answer what Java
// sends (no handler: a null reply), handlePlatformMessage delivers what Dart sends to the Java
// handler of that channel, and semanticsActions receives the semantics actions.
package io.flutter.embedding.engine;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import unnamed.AccessibilityAction;
import unnamed.ChannelAdapter;
import unnamed.Messenger;
import unnamed.ReplyHandler;
import unnamed.StandardCodec;

public class FlutterJNI implements Messenger {
    public final Map<String, UnaryOperator<ByteBuffer>> dartHandlers = new HashMap<>();
    /** Each action as {virtualViewId, action value, arguments encoded with StandardCodec}. */
    public final List<Object[]> semanticsActions = new ArrayList<>();
    private final Map<String, ChannelAdapter> handlers = new HashMap<>();

    @Override
    public void send(String channel, ByteBuffer message, ReplyHandler callback) {
        UnaryOperator<ByteBuffer> dart = dartHandlers.get(channel);
        // The reply comes back synchronously inside send, while the real Flutter engine delivers
        // replies later, after Dart has handled the message.
        ByteBuffer reply = dart == null ? null : dart.apply(message);
        if (callback != null) {
            callback.onReply(reply);
        }
    }

    @Override
    public void setMessageHandler(String channel, ChannelAdapter handler) {
        handlers.put(channel, handler);
    }

    /** A message from the Dart side; reply gets the Java handler's answer, or null with none. */
    public void handlePlatformMessage(String channel, ByteBuffer message, ReplyHandler reply) {
        ChannelAdapter handler = handlers.get(channel);
        if (handler == null) {
            reply.onReply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }

    public void dispatchSemanticsAction(int virtualViewId, AccessibilityAction action) {
        dispatchSemanticsAction(virtualViewId, action, null);
    }

    public void dispatchSemanticsAction(int virtualViewId, AccessibilityAction action, Serializable args) {
        // The action is recorded in semanticsActions and never reaches an engine, where the real
        // FlutterJNI passes it to native code.
        semanticsActions.add(new Object[]{virtualViewId, action.value, StandardCodec.INSTANCE.encodeMessage(args)});
    }
}
