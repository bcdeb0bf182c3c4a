/*
 * Walks a list of strings forward for the libbox core; calling next past the end throws
 * IndexOutOfBoundsException.
 */
package unnamed;

import java.util.List;

import libbox.StringIterator;

public final class ListStringIterator implements StringIterator {
    public final List<String> list;
    public int index;

    public ListStringIterator(List<String> list) {
        this.list = list;
    }

    @Override
    public boolean hasNext() {
        return index < list.size();
    }

    @Override
    public String next() {
        return list.get(index++);
    }
}
