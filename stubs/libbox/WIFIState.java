// Stand-in for sing-box's libbox (gomobile binding): the current Wi-Fi state (no members needed here).
package libbox;

public class WIFIState {
}
