// Stand-in for the outside runtime's sequence type that c4.g_2 wraps: a source of iterators.
package c4;

import java.util.Iterator;

public interface a_2<T> {
    Iterator<T> iterator();
}
