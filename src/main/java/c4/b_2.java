package c4;

/**
 * Public entry point that delegates to the package-private helper in g_2.
 */
public final class b_2 extends g_2 {
    public static <T> Iterable<T> a(a_2<? extends T> source) {
        return g_2.a(source);
    }
}
