// Stand-in for sing-box's libbox (gomobile binding): iterator over strings passed between the
// core and the platform.
package libbox;

public interface StringIterator {
    boolean hasNext();

    String next();
}
