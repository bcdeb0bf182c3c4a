/*
 * Answers platform-channel calls for the VPN tunnel and its diagnostics: onMethodCall switches on
 * the method name and replies through the ChannelResult, usually at once. For startTunnel without
 * VPN consent, the result is parked on the activity with the config until the consent screen
 * returns. Other branches read shared state: files under the activity's files directory and static
 * fields of ZixiaVpnService. onReply is a separate path that reads a "handled" flag from a JSON
 * reply and forwards it. onMethodCall casts target to MainActivity while onReply casts it to
 * VpnChannelHandler, so each instance is built for one of the two paths.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.renlara.app.MainActivity;
import com.renlara.app.ZixiaVpnService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class VpnChannelHandler implements ReplyHandler, ChannelCallHandler {
    public final Object target;

    public VpnChannelHandler(Object target) {
        this.target = target;
    }

    @Override
    public void onMethodCall(ChannelCall call, ChannelResult result) throws IOException {
        // reply is filled only by getDeviceId and getExitInfo and stays null when their lookups
        // fail or are skipped.
        String reply = null;
        switch (call.method) {
            case "startTunnel":
                Map tunnelArgs = call.arguments instanceof Map ? (Map) call.arguments : null;
                MainActivity mainActivity = (MainActivity) this.target;
                // A non-map argument becomes null through the instanceof check and is answered
                // with an error instead of a tunnel start.
                if (tunnelArgs == null) {
                    result.error("BAD_ARGS", "缺少隧道参数", null);
                    return;
                }
                // config normalises each argument and falls back to a default when it is missing
                // or has the wrong type: protocol "wireguard", host "", port 0, params empty,
                // routeMode "smart"; a port sent as 51820.0 is stored as 51820 by intValue.
                HashMap config = new HashMap();
                Object protocolArg = tunnelArgs.get("protocol");
                String protocol = protocolArg instanceof String ? (String) protocolArg : null;
                config.put("protocol", protocol == null ? "wireguard" : protocol);
                Object hostArg = tunnelArgs.get("host");
                String host = hostArg instanceof String ? (String) hostArg : null;
                config.put("host", host == null ? "" : host);
                Object portArg = tunnelArgs.get("port");
                Number port = portArg instanceof Number ? (Number) portArg : null;
                config.put("port", port != null ? port.intValue() : 0);
                Object paramsArg = tunnelArgs.get("params");
                Map params = paramsArg instanceof Map ? (Map) paramsArg : null;
                if (params == null) {
                    params = EmptyMapHolder.INSTANCE;
                }
                // The params map is copied into a new HashMap, so config does not hold the
                // caller's map.
                config.put("params", new HashMap(params));
                Object routeModeArg = tunnelArgs.get("routeMode");
                String routeMode = routeModeArg instanceof String ? (String) routeModeArg : null;
                config.put("routeMode", routeMode == null ? "smart" : routeMode);
                // VpnService.prepare returns null once the app already holds VPN permission, which
                // selects the direct-start branch.
                Intent consentIntent = VpnService.prepare(mainActivity);
                if (consentIntent != null) {
                    // VPN permission still needed: keep the request until the consent activity returns
                    mainActivity.pendingTunnelConfig = config;
                    mainActivity.pendingResult = result;
                    // The result is not answered here; whatever handles this request code on the
                    // activity must answer pendingResult later.
                    mainActivity.startActivityForResult(consentIntent, 23063);
                    return;
                } else {
                    mainActivity.startService(mainActivity.buildTunnelIntent(config));
                    // true means the start intent was sent to the service, not that the tunnel is
                    // up.
                    result.success(Boolean.TRUE);
                    return;
                }
            case "clearPendingStart":
                File file = new File(((MainActivity) this.target).getFilesDir(), "pending_start.json");
                // The delete outcome is ignored, so the call returns true even when the file did
                // not exist.
                file.delete();
                result.success(Boolean.TRUE);
                return;
            case "stopTunnel":
                MainActivity mainActivity2 = (MainActivity) this.target;
                mainActivity2.startService(new Intent(mainActivity2, ZixiaVpnService.class).setAction("com.example.zixia_vpn.STOP"));
                result.success(Boolean.TRUE);
                return;
            case "openUrl":
                Map urlArgs = call.arguments instanceof Map ? (Map) call.arguments : null;
                Object urlArg = urlArgs != null ? urlArgs.get("url") : null;
                String url = urlArg instanceof String ? (String) urlArg : null;
                // A missing, non-string or blank url returns false without trying to launch
                // anything.
                if (url == null || StringHelpers.isBlank(url)) {
                    result.success(Boolean.FALSE);
                    return;
                }
                try {
                    // NEW_TASK lets the view intent start from this context; any exception, such
                    // as no app handling the URI, is answered with false.
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ((MainActivity) this.target).startActivity(viewIntent);
                    result.success(Boolean.TRUE);
                    return;
                } catch (Exception unused) {
                    result.success(Boolean.FALSE);
                    return;
                }
            case "getDeviceId":
                MainActivity mainActivity3 = (MainActivity) this.target;
                try {
                    // A failed lookup leaves reply null, so the caller receives null instead of an
                    // error.
                    reply = Settings.Secure.getString(mainActivity3.getContentResolver(), Settings.Secure.ANDROID_ID);
                } catch (Exception unused2) {
                }
                result.success(reply);
                return;
            case "getStepLog":
                File stepLog = new File(((MainActivity) this.target).getFilesDir(), "steps.log");
                // Only the last 4000 characters of the step log are returned, and null when the
                // file does not exist.
                result.success(stepLog.exists() ? StringHelpers.takeLast(FileTextReader.readText(stepLog), 4000) : null);
                return;
            case "getLastError":
                result.success(ZixiaVpnService.lastError);
                return;
            case "takePendingStart":
                File pendingStart = new File(((MainActivity) this.target).getFilesDir(), "pending_start.json");
                // The pending-start file is read but not deleted; removing it is left to a
                // separate clearPendingStart call.
                result.success(!pendingStart.exists() ? null : FileTextReader.readText(pendingStart));
                return;
            case "getExitInfo":
                MainActivity mainActivity4 = (MainActivity) this.target;
                try {
                    // Below Android R the exit-history API is not available, so reply stays null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        ActivityManager activityManager = mainActivity4.getSystemService(ActivityManager.class);
                        if (activityManager != null) {
                            List<ApplicationExitInfo> exits = ExitInfoCompat.getHistoricalExitReasons(activityManager, mainActivity4.getPackageName());
                            StringBuilder sb = new StringBuilder();
                            for (ApplicationExitInfo info : exits) {
                                int reason = info.getReason();
                                // Only native crashes, Java crashes and ANRs are written out; the
                                // header line holds the reason code, description and timestamp.
                                if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE || reason == ApplicationExitInfo.REASON_CRASH
                                        || reason == ApplicationExitInfo.REASON_ANR) {
                                    String description = info.getDescription();
                                    sb.append("=== reason=" + reason + " desc=" + (description == null ? "" : description) + " time=" + info.getTimestamp() + " ===\n");
                                    try {
                                        InputStream traceInputStream = info.getTraceInputStream();
                                        if (traceInputStream != null) {
                                            // A trace that cannot be read adds an error line for
                                            // that entry, and the loop moves on to the next exit.
                                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(traceInputStream, TextCharsets.DEFAULT), 8192);
                                            sb.append(RuntimeHelpers.readAll(bufferedReader));
                                            sb.append("\n");
                                        }
                                    } catch (Throwable e) {
                                        sb.append("(读取 trace 失败: " + e.getMessage() + ")\n");
                                    }
                                }
                            }
                            try {
                                // listFiles returns null when the singbox directory is missing,
                                // which yields an empty list below.
                                File[] crashFiles = new File(mainActivity4.getFilesDir(), "singbox").listFiles(new CrashReportFileFilter());
                                List reportFiles;
                                if (crashFiles != null) {
                                    CrashReportComparator comparator = new CrashReportComparator();
                                    if (crashFiles.length != 0) {
                                        // The array is copied before sorting, and arrays of one or
                                        // no files are left as they are.
                                        crashFiles = Arrays.copyOf(crashFiles, crashFiles.length);
                                        if (crashFiles.length > 1) {
                                            Arrays.sort(crashFiles, comparator);
                                        }
                                    }
                                    reportFiles = Arrays.asList(crashFiles);
                                } else {
                                    reportFiles = EmptyListHolder.INSTANCE;
                                }
                                for (File report : (List<File>) ListHelpers.selectReports(reportFiles)) {
                                    sb.append("=== " + report.getName() + " ===\n");
                                    String content = FileTextReader.readText(report);
                                    sb.append("--- 文件开头（panic 与崩溃 goroutine）---\n");
                                    // Each report contributes its first 4500 and last 1200
                                    // characters; for a 5000-character file these two slices
                                    // overlap by 700.
                                    sb.append(content.substring(0, Math.min(4500, content.length())));
                                    sb.append("\n");
                                    sb.append("--- 文件末尾 ---\n");
                                    sb.append(StringHelpers.takeLast(content, 1200));
                                    sb.append("\n");
                                }
                            } catch (Throwable e) {
                                sb.append("(读取 CrashReport 失败: " + e.getMessage() + ")\n");
                            }
                            // An empty builder becomes null; otherwise only the last 6000
                            // characters of the combined text are kept, so later reports can push
                            // out earlier exit traces.
                            reply = sb.length() == 0 ? null : StringHelpers.takeLast(sb.toString(), 6000);
                        }
                    }
                } catch (Throwable e) {
                    // A failure outside the inner handlers replaces any text gathered so far with
                    // a single error message.
                    reply = "(读取退出信息失败: " + e.getMessage() + ")";
                }
                result.success(reply);
                return;
            case "getSingboxLog":
                // The service points the core's log at the external files dir, or files when there is none.
                File logDir = ((MainActivity) this.target).getExternalFilesDir(null);
                File coreLog = new File(logDir != null ? logDir : ((MainActivity) this.target).getFilesDir(), "singbox.log");
                result.success(coreLog.exists() ? StringHelpers.takeLast(FileTextReader.readText(coreLog), 5000) : null);
                return;
            case "trafficStats":
                // The counts are for this app's UID as reported by TrafficStats and are sent as
                // "rx:tx", for example "1024:512".
                int uid = android.os.Process.myUid();
                long uidRxBytes = TrafficStats.getUidRxBytes(uid);
                long uidTxBytes = TrafficStats.getUidTxBytes(uid);
                result.success(uidRxBytes + ":" + uidTxBytes);
                return;
            case "getLastConfig":
                result.success(ZixiaVpnService.lastConfig);
                return;
            default:
                // Any method name not matched above is answered as not implemented.
                result.notImplemented();
                return;
        }
    }

    @Override
    public void onReply(Object reply) {
        // In this path target is another VpnChannelHandler, and that handler's own target is the
        // callback that receives the flag.
        VpnChannelHandler vpnChannelHandler = (VpnChannelHandler) this.target;
        boolean handled = false;
        // A null reply, or one whose JSON cannot be unpacked, reports false, so the callback is
        // always invoked exactly once.
        if (reply != null) {
            try {
                handled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((HandledCallback) vpnChannelHandler.target).onHandled(handled);
    }
}
