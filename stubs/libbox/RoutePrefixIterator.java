// Stand-in for sing-box's libbox (gomobile binding): iterator over route prefixes.
package libbox;

public interface RoutePrefixIterator {
    boolean hasNext();

    RoutePrefix next();
}
