// Stand-in for sing-box's libbox (gomobile binding): a platform bridge session (no members needed here).
package libbox;

public interface BridgeSession {
}
