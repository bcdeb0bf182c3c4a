/*
 * Packs each key event into a fixed 40-byte little-endian record of five longs and sends it on the
 * key-data channel. It then reports through the callback whether the framework handled the event.
 */
package unnamed;

import android.view.KeyEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Sends each key event as key data on "flutter/keydata"; a reply whose first byte is 1 means the
 * framework handled it, no reply that it did not.
 */
public final class EmbedderKeyResponder implements KeyResponder {
    public final Messenger messenger;

    public EmbedderKeyResponder(Messenger messenger) {
        this.messenger = messenger;
    }

    @Override
    public void handleEvent(KeyEvent event, EventResponseCallback callback) {
        // Key data: time (µs), type (0 down, 1 up), physical key, logical key, character.
        ByteBuffer data = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(event.getEventTime() * 1000)
                .putLong(event.getAction() == KeyEvent.ACTION_UP ? 1 : 0)
                .putLong(event.getScanCode())
                .putLong(event.getKeyCode())
                .putLong(event.getUnicodeChar());
        // flip sets limit 40 and position 0 so the whole record is sent; event time was scaled
        // from ms to µs, e.g. 1500 ms is stored as 1500000.
        data.flip();
        // A missing reply, an empty reply, or one whose first byte is not 1 all count as not
        // handled.
        messenger.send("flutter/keydata", data, reply -> callback.onHandled(
                reply != null && ((ByteBuffer) reply).hasRemaining() && ((ByteBuffer) reply).get() == 1));
    }
}
