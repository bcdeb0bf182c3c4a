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
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Routes method-channel calls and key-event replies through one object; target is cast to
 * MainActivity for calls but to VpnChannelHandler for replies, so the right object must be
 * supplied for each use.
 */
public final class VpnChannelHandler implements ReplyHandler, ChannelCallHandler {
    public final Object target;

    public VpnChannelHandler(Object obj) {
        this.target = obj;
    }

    /**
     * Every handled method answers through result exactly once; unknown method names get
     * notImplemented.
     */
    @Override
    public void onMethodCall(ChannelCall call, ChannelResult result) throws IOException {
        String str = null;
        switch ((String) call.method) {
            case "startTunnel":
                Object obj = call.arguments;
                // Arguments that are not a map are treated as missing and rejected with BAD_ARGS
                // before anything starts.
                Map map = obj instanceof Map ? (Map) obj : null;
                MainActivity mainActivity = (MainActivity) this.target;
                mainActivity.getClass();
                if (map == null) {
                    result.error("BAD_ARGS", "缺少隧道参数", null);
                    return;
                }
                // Rebuilds the config with defaults for each absent or wrongly typed field:
                // protocol "wireguard", host "", port 0, empty params, routeMode "smart".
                HashMap map2 = new HashMap();
                Object obj2 = map.get("protocol");
                String str2 = obj2 instanceof String ? (String) obj2 : null;
                map2.put("protocol", str2 == null ? "wireguard" : str2);
                Object obj3 = map.get("host");
                String str3 = obj3 instanceof String ? (String) obj3 : null;
                map2.put("host", str3 == null ? "" : str3);
                Object obj4 = map.get("port");
                Number number = obj4 instanceof Number ? (Number) obj4 : null;
                // A fractional port is truncated by intValue, e.g. 443.9 becomes 443.
                map2.put("port", Integer.valueOf(number != null ? number.intValue() : 0));
                Object obj5 = map.get("params");
                Map map3 = obj5 instanceof Map ? (Map) obj5 : null;
                if (map3 == null) {
                    map3 = EmptyMapHolder.INSTANCE;
                }
                // Params are copied so later changes to the caller's map do not reach the stored
                // config.
                map2.put("params", new HashMap(map3));
                Object obj6 = map.get("routeMode");
                String str4 = obj6 instanceof String ? (String) obj6 : null;
                map2.put("routeMode", str4 == null ? "smart" : str4);
                // prepare returns null once the user has already granted VPN consent, so the
                // service can start directly.
                Intent intentH = VpnService.prepare(mainActivity);
                if (intentH != null) {
                    // VPN permission still needed: keep the request until the consent activity returns
                    mainActivity.pendingTunnelConfig = map2;
                    // This result is not answered here; it stays open until the consent activity
                    // returns.
                    mainActivity.pendingResult = result;
                    mainActivity.startActivityForResult(intentH, 23063);
                    return;
                } else {
                    // Success only means the start request was sent to the service, not that the
                    // tunnel is up.
                    mainActivity.startService(mainActivity.buildTunnelIntent(map2));
                    result.success(Boolean.TRUE);
                    return;
                }
            case "clearPendingStart":
                File file = new File(((MainActivity) this.target).getFilesDir(), "pending_start.json");
                // The delete outcome is ignored, so this reports true even when no file existed.
                file.delete();
                result.success(Boolean.TRUE);
                return;
            case "stopTunnel":
                MainActivity mainActivity2 = (MainActivity) this.target;
                mainActivity2.startService(new Intent(mainActivity2, (Class<?>) ZixiaVpnService.class).setAction("com.example.zixia_vpn.STOP"));
                result.success(Boolean.TRUE);
                return;
            case "openUrl":
                Object obj7 = call.arguments;
                Map map4 = obj7 instanceof Map ? (Map) obj7 : null;
                Object obj8 = map4 != null ? map4.get("url") : null;
                String str5 = obj8 instanceof String ? (String) obj8 : null;
                if (str5 == null || StringHelpers.isBlank(str5)) {
                    result.success(Boolean.FALSE);
                    return;
                }
                try {
                    // The flag value equals Intent.FLAG_ACTIVITY_NEW_TASK.
                    Intent data = new Intent("android.intent.action.VIEW", Uri.parse(str5)).addFlags(268435456);
                    ((MainActivity) this.target).startActivity(data);
                    result.success(Boolean.TRUE);
                    return;
                } catch (Exception unused) {
                    result.success(Boolean.FALSE);
                    return;
                }
            case "getDeviceId":
                MainActivity mainActivity3 = (MainActivity) this.target;
                try {
                    // A failed lookup leaves str null, so the caller receives null instead of an
                    // error.
                    str = Settings.Secure.getString(mainActivity3.getContentResolver(), "android_id");
                } catch (Exception unused2) {
                }
                result.success(str);
                return;
            case "getStepLog":
                File file2 = new File(((MainActivity) this.target).getFilesDir(), "steps.log");
                // Only the last 4000 characters are returned; a missing file gives null.
                result.success(file2.exists() ? StringHelpers.takeLast(FileTextReader.readText(file2), 4000) : null);
                return;
            case "getLastError":
                String str6 = ZixiaVpnService.lastError;
                result.success(str6);
                return;
            case "takePendingStart":
                File file3 = new File(((MainActivity) this.target).getFilesDir(), "pending_start.json");
                // Reading leaves the file in place; clearPendingStart removes it.
                result.success(!file3.exists() ? null : FileTextReader.readText(file3));
                return;
            case "getExitInfo":
                MainActivity mainActivity4 = (MainActivity) this.target;
                int i = Build.VERSION.SDK_INT;
                try {
                    // ApplicationExitInfo exists only from API 30; older devices and a null
                    // ActivityManager get null.
                    if (i >= 30) {
                        ActivityManager activityManager = (ActivityManager) mainActivity4.getSystemService(ActivityManager.class);
                        if (activityManager != null) {
                            List<ApplicationExitInfo> listQ = ExitInfoCompat.getHistoricalExitReasons(activityManager, mainActivity4.getPackageName());
                            StringBuilder sb = new StringBuilder();
                            for (ApplicationExitInfo info : listQ) {
                                int reason = info.getReason();
                                // 4 = crash, 5 = native crash, 6 = ANR
                                if (reason == 5 || reason == 4 || reason == 6) {
                                    String description = info.getDescription();
                                    sb.append("=== reason=" + reason + " desc=" + (description == null ? "" : description) + " time=" + info.getTimestamp() + " ===\n");
                                    // A trace that cannot be read adds a note and does not stop
                                    // the remaining entries.
                                    try {
                                        InputStream traceInputStream = info.getTraceInputStream();
                                        if (traceInputStream != null) {
                                            Charset charset = TextCharsets.DEFAULT;
                                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(traceInputStream, charset), 8192);
                                            sb.append(RuntimeHelpers.readAll(bufferedReader));
                                            sb.append("\n");
                                        }
                                    } catch (Throwable th) {
                                        sb.append("(读取 trace 失败: " + th.getMessage() + ")\n");
                                    }
                                }
                            }
                            try {
                                File[] fileArrListFiles = new File(mainActivity4.getFilesDir(), "singbox").listFiles(new CrashReportFileFilter());
                                List reportFiles;
                                if (fileArrListFiles != null) {
                                    CrashReportComparator comparator = new CrashReportComparator();
                                    if (fileArrListFiles.length != 0) {
                                        // Sorting works on a copy, so the array from listFiles is
                                        // left unordered.
                                        fileArrListFiles = Arrays.copyOf(fileArrListFiles, fileArrListFiles.length);
                                        if (fileArrListFiles.length > 1) {
                                            Arrays.sort(fileArrListFiles, comparator);
                                        }
                                    }
                                    reportFiles = Arrays.asList(fileArrListFiles);
                                } else {
                                    reportFiles = EmptyListHolder.INSTANCE;
                                }
                                for (File file5 : (List<File>) ListHelpers.selectReports(reportFiles)) {
                                    sb.append("=== " + file5.getName() + " ===\n");
                                    String strM2 = FileTextReader.readText(file5);
                                    sb.append("--- 文件开头（panic 与崩溃 goroutine）---\n");
                                    // Head up to 4500 and tail up to 1200 characters; a file
                                    // shorter than 5700 characters shows overlapping text.
                                    sb.append(strM2.substring(0, Math.min(4500, strM2.length())));
                                    sb.append("\n");
                                    sb.append("--- 文件末尾 ---\n");
                                    sb.append(StringHelpers.takeLast(strM2, 1200));
                                    sb.append("\n");
                                }
                            } catch (Throwable th2) {
                                sb.append("(读取 CrashReport 失败: " + th2.getMessage() + ")\n");
                            }
                            // Keeps the last 6000 characters, so crash reports, appended after the
                            // exit traces, survive trimming first; an empty buffer gives null.
                            str = sb.length() == 0 ? null : StringHelpers.takeLast(sb.toString(), 6000);
                        }
                    }
                } catch (Throwable th3) {
                    str = "(读取退出信息失败: " + th3.getMessage() + ")";
                }
                result.success(str);
                return;
            case "getSingboxLog":
                // The service points the core's log at the external files dir, or files when there is none.
                File logDir = ((MainActivity) this.target).getExternalFilesDir(null);
                File file5 = new File(logDir != null ? logDir : ((MainActivity) this.target).getFilesDir(), "singbox.log");
                result.success(file5.exists() ? StringHelpers.takeLast(FileTextReader.readText(file5), 5000) : null);
                return;
            case "trafficStats":
                int iMyUid = android.os.Process.myUid();
                long uidRxBytes = TrafficStats.getUidRxBytes(iMyUid);
                long uidTxBytes = TrafficStats.getUidTxBytes(iMyUid);
                // Reply format is "rx:tx" in bytes for this app's uid, e.g. "1024:512".
                result.success(uidRxBytes + ":" + uidTxBytes);
                return;
            case "getLastConfig":
                String str7 = ZixiaVpnService.lastError;
                result.success(ZixiaVpnService.lastConfig);
                return;
            default:
                result.notImplemented();
                return;
        }
    }

    @Override
    public void onReply(Object obj) {
        // The nested target must be a HandledCallback.
        VpnChannelHandler vpnChannelHandler = (VpnChannelHandler) this.target;
        boolean z = false;
        // A null reply or unreadable JSON reports the key event as not handled.
        if (obj != null) {
            try {
                z = ((JSONObject) obj).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((HandledCallback) vpnChannelHandler.target).onHandled(z);
    }
}
