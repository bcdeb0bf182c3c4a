// Stand-in for sing-box's libbox (gomobile binding): options for a platform bridge (no members needed here).
package libbox;

public class BridgeOptions {
}
