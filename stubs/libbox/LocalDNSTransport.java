// Stand-in for sing-box's libbox (gomobile binding): a platform DNS transport (no members needed here).
package libbox;

public interface LocalDNSTransport {
}
