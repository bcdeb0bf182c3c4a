// Stand-in for sing-box's libbox (gomobile binding): the command server that checks a config the
// way the core does, then "starts" it (log lines, default interface monitor, TUN) without any network.
package libbox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommandServer {
    private final PlatformInterface platform;
    private final InterfaceUpdateListener listener = new InterfaceUpdateListener() {
        @Override
        public void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean hasIPv4, boolean hasIPv6) {
            log("INFO default interface: " + interfaceName + "#" + interfaceIndex);
        }
    };
    private File logFile;
    private boolean started;

    public CommandServer(PlatformInterface platform) {
        this.platform = platform;
    }

    /**
     * Only the JSON shape, outbound tag references, binary rule-set headers and tun prefixes are
     * checked, so many configs that libbox rejects when it decodes the full options are accepted
     * here.
     */
    public synchronized void startOrReloadService(String config) throws Exception {
        JSONObject root;
        try {
            root = new JSONObject(config);
        } catch (JSONException | NullPointerException e) {
            throw new Exception("decode config: " + e.getMessage());
        }

        // Outbounds: each must be an object; collect their tags.
        JSONArray outbounds = root.optJSONArray("outbounds");
        if (outbounds == null) outbounds = new JSONArray();
        Set<String> tags = new HashSet<>();
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            if (outbound == null) throw new Exception("outbound[" + i + "]: not an object");
            String tag = outbound.optString("tag", "");
            if (!tag.isEmpty()) tags.add(tag);
        }

        // Tag references must name an outbound.
        JSONObject dns = root.optJSONObject("dns");
        JSONArray servers = dns == null ? null : dns.optJSONArray("servers");
        if (servers != null) {
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.optJSONObject(i);
                if (server != null && server.has("detour") && !tags.contains(server.optString("detour"))) {
                    throw new Exception("dns server[" + i + "]: detour not found: " + server.optString("detour"));
                }
            }
        }
        JSONObject route = root.optJSONObject("route");
        if (route != null) {
            if (route.has("final") && !tags.contains(route.optString("final"))) {
                throw new Exception("route: final outbound not found: " + route.optString("final"));
            }
            JSONArray rules = route.optJSONArray("rules");
            if (rules != null) {
                for (int i = 0; i < rules.length(); i++) {
                    JSONObject rule = rules.optJSONObject(i);
                    if (rule != null && rule.has("outbound") && !tags.contains(rule.optString("outbound"))) {
                        throw new Exception("route rule[" + i + "]: outbound not found: " + rule.optString("outbound"));
                    }
                }
            }
            JSONArray ruleSets = route.optJSONArray("rule_set");
            if (ruleSets != null) {
                for (int i = 0; i < ruleSets.length(); i++) {
                    JSONObject ruleSet = ruleSets.optJSONObject(i);
                    if (ruleSet != null && "local".equals(ruleSet.optString("type"))
                            && "binary".equals(ruleSet.optString("format"))) {
                        checkBinaryRuleSet(i, ruleSet.optString("path", ""));
                    }
                }
            }
        }

        // Parse the tun inbounds before starting, so a bad address fails early.
        JSONArray inbounds = root.optJSONArray("inbounds");
        if (inbounds == null) inbounds = new JSONArray();
        List<TunOptions> tuns = new ArrayList<>();
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound == null) throw new Exception("inbound[" + i + "]: not an object");
            if ("tun".equals(inbound.optString("type"))) tuns.add(tunOptions(i, inbound));
        }

        if (started) closeService();

        // Start.
        JSONObject logSection = root.optJSONObject("log");
        String output = logSection == null ? "" : logSection.optString("output", "");
        logFile = output.isEmpty() ? null : Libbox.resolvePath(output);
        log("INFO sing-box started");
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            log("INFO inbound/" + inbound.optString("type") + "[" + inbound.optString("tag", String.valueOf(i)) + "] started");
        }
        for (int i = 0; i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            log("INFO outbound/" + outbound.optString("type") + "[" + outbound.optString("tag", String.valueOf(i)) + "] started");
        }
        platform.startDefaultInterfaceMonitor(listener);
        for (TunOptions options : tuns) {
            int fd;
            try {
                // The returned fd is only range-checked, never kept, read or closed, so no traffic
                // flows and closeService has nothing to close, unlike libbox, which runs the TUN
                // device.
                fd = platform.openTun(options);
            } catch (RuntimeException e) {
                platform.closeDefaultInterfaceMonitor(listener);
                throw new Exception("open tun: " + e.getMessage());
            }
            if (fd <= 0) {
                platform.closeDefaultInterfaceMonitor(listener);
                throw new Exception("open tun: platform returned invalid fd " + fd);
            }
        }
        started = true;
    }

    public synchronized void closeService() throws Exception {
        if (!started) return;
        platform.closeDefaultInterfaceMonitor(listener);
        log("INFO sing-box closed");
        started = false;
    }

    /** A binary rule set is "SRS", a version byte 1..3, then a zlib stream holding at least one byte. */
    private static void checkBinaryRuleSet(int index, String path) throws Exception {
        File file = Libbox.resolvePath(path);
        if (path.isEmpty() || !file.isFile()) {
            throw new Exception("rule-set[" + index + "]: missing file: " + file.getPath());
        }
        byte[] data = Files.readAllBytes(file.toPath());
        boolean valid = data.length > 4 && data[0] == 'S' && data[1] == 'R' && data[2] == 'S'
                && data[3] >= 1 && data[3] <= 3;
        if (valid) {
            Inflater inflater = new Inflater();
            try {
                inflater.setInput(Arrays.copyOfRange(data, 4, data.length));
                // Only the first inflated bytes are tested, so a rule set whose body is corrupt
                // after them still passes, where libbox decodes the whole file.
                valid = inflater.inflate(new byte[16]) > 0;
            } catch (DataFormatException e) {
                valid = false;
            } finally {
                inflater.end();
            }
        }
        if (!valid) {
            throw new Exception("rule-set[" + index + "]: not a binary rule set: " + file.getPath());
        }
    }

    private static TunOptions tunOptions(int index, JSONObject inbound) throws Exception {
        List<RoutePrefix> inet4 = new ArrayList<>();
        List<RoutePrefix> inet6 = new ArrayList<>();
        List<RoutePrefix> route4 = new ArrayList<>();
        List<RoutePrefix> route6 = new ArrayList<>();
        splitPrefixes(index, inbound.optJSONArray("address"), inet4, inet6);
        splitPrefixes(index, inbound.optJSONArray("route_address"), route4, route6);
        return new TunOptions(inbound.optInt("mtu", 9000), inet4, inet6, route4, route6,
                strings(inbound.optJSONArray("include_package")),
                strings(inbound.optJSONArray("exclude_package")));
    }

    /** Parses "addr/len" strings, putting those with ':' into v6 and the others into v4. */
    private static void splitPrefixes(int index, JSONArray items, List<RoutePrefix> v4, List<RoutePrefix> v6) throws Exception {
        if (items == null) return;
        for (int i = 0; i < items.length(); i++) {
            String item = items.optString(i, "");
            int slash = item.indexOf('/');
            int prefix;
            try {
                prefix = Integer.parseInt(item.substring(slash + 1));
            } catch (NumberFormatException e) {
                prefix = -1;
            }
            boolean isV6 = item.contains(":");
            if (slash <= 0 || prefix < 0 || prefix > (isV6 ? 128 : 32)) {
                throw new Exception("inbound[" + index + "]: invalid prefix: " + item);
            }
            (isV6 ? v6 : v4).add(new RoutePrefix(item.substring(0, slash), prefix));
        }
    }

    private static List<String> strings(JSONArray items) {
        List<String> list = new ArrayList<>();
        if (items == null) return list;
        for (int i = 0; i < items.length(); i++) list.add(items.optString(i));
        return list;
    }

    /** Appends one line to log.output, when it is set; write failures are ignored. */
    private void log(String line) {
        if (logFile == null) return;
        File parent = logFile.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8)) {
            writer.write(line + "\n");
        } catch (IOException e) {
            // The log is best effort.
        }
    }
}
