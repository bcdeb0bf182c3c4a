/*
 * Callback for one reply; what the object holds depends on the caller that wraps it.
 */
package unnamed;

/**
 * Receives a reply: the raw ByteBuffer from the messenger (null when nothing answered), or a
 * decoded message.
 */
public interface ReplyHandler {
    void onReply(Object reply);
}
