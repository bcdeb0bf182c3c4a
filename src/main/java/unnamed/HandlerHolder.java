/*
 * Holds the object a channel's handler refers to. The messenger constructor stores nothing, so
 * handler stays null until it is assigned.
 */
package unnamed;

import java.io.Serializable;

/**
 * Holds a channel's handler: the keyboard channel's (built on a messenger, handler set by the
 * key role), the accessibility channel's (role 0, holding its role owner) and the layout role's
 * callback registry.
 */
public final class HandlerHolder {
    public Object handler;

    public HandlerHolder(Messenger messenger) {
    }

    public HandlerHolder(int role, Object owner) {
        this.handler = owner;
    }

    /**
     * An accessibility message from the framework; it is answered with null.
     */
    public Serializable onMessage(Object message) {
        // Returning null makes StandardCodec.encodeMessage produce a null reply.
        return null;
    }
}
