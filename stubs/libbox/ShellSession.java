// Stand-in for sing-box's libbox (gomobile binding): a platform shell session (no members needed here).
package libbox;

public interface ShellSession {
}
