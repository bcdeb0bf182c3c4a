/*
 * Receives each decoded method call and answers it through its ChannelResult; ChannelAdapter
 * answers a thrown exception as an error.
 */
package unnamed;

import java.io.IOException;

public interface ChannelCallHandler {
    void onMethodCall(ChannelCall call, ChannelResult result) throws IOException;
}
