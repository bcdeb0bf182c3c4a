/*
 * Encodes each key event as a UTF-8 JSON object and sends it on the keyevent channel. The JSON
 * reply is decoded and passed on to the callback through two nested VpnChannelHandler wrappers.
 */
package unnamed;

import android.util.Log;
import android.view.KeyEvent;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flutter's "flutter/keyevent" channel: each key event as a JSON message; the framework's JSON
 * reply says whether it was handled.
 */
public final class KeyEventChannel {
    public final Messenger messenger;

    public KeyEventChannel(Messenger messenger) {
        this.messenger = messenger;
    }

    public void sendFlutterKeyEvent(KeyEvent event, HandledCallback callback) {
        Map<String, Object> message = new HashMap<>();
        // Only ACTION_UP becomes keyup; ACTION_DOWN and ACTION_MULTIPLE both become keydown.
        message.put("type", event.getAction() == KeyEvent.ACTION_UP ? "keyup" : "keydown");
        message.put("keymap", "android");
        message.put("keyCode", event.getKeyCode());
        message.put("scanCode", event.getScanCode());
        // getUnicodeChar applies the event's meta state and gives 0 for keys that produce no
        // character.
        message.put("codePoint", event.getUnicodeChar());
        message.put("metaState", event.getMetaState());
        ReplyHandler replyHandler = new VpnChannelHandler(new VpnChannelHandler(callback));
        // Pressing A gives {"type":"keydown","keymap":"android","keyCode":29,...}; the key order
        // follows the HashMap and is not fixed.
        ByteBuffer encoded = ByteBuffer.wrap(new JSONObject(message).toString().getBytes(StandardCharsets.UTF_8));
        messenger.send("flutter/keyevent", encoded, reply -> {
            JSONObject decoded = null;
            // A missing reply, or one that is not valid JSON, is forwarded as null, so the reply
            // handler still runs once.
            if (reply != null) {
                try {
                    decoded = new JSONObject(StandardCharsets.UTF_8.decode((ByteBuffer) reply).toString());
                } catch (JSONException e) {
                    Log.e("KeyEventChannel", "Unable to decode JSON reply: " + e);
                }
            }
            replyHandler.onReply(decoded);
        });
    }
}
