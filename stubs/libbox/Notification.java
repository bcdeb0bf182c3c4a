// Stand-in for sing-box's libbox (gomobile binding): a notification the core asks the platform to show (no members needed here).
package libbox;

public class Notification {
}
