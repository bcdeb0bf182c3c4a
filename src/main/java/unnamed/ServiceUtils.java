/*
 * Utility calls for the VPN service: writing a text file and starting the libbox command server.
 */
package unnamed;

import com.renlara.app.ZixiaVpnService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import libbox.CommandServer;

public final class ServiceUtils {
    public static void writeText(File file, String text) throws IOException {
        // Writes UTF-8 bytes, creating the file or replacing its content.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Starts the core on config with the service's TUN role as its platform. The core's refusal
     * is thrown to the caller.
     */
    public static CommandServer startCommandServer(String config, ZixiaVpnService service, VpnServiceController plat,
            VpnServiceController plat2, File workDir) throws Exception {
        CommandServer server = new CommandServer(new LibboxPlatformHandler(service, plat, plat2));
        // If this call throws, the server built above is not returned and the exception reaches
        // the caller.
        server.startOrReloadService(config);
        return server;
    }
}
