// Stand-in for sing-box's libbox (gomobile binding): a platform user account (no members needed here).
package libbox;

public class PlatformUser {
}
