// Stand-in for sing-box's libbox (gomobile binding): listener for neighbor table updates (no members needed here).
package libbox;

public interface NeighborUpdateListener {
}
