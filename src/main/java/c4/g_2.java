package c4;

import java.util.Iterator;

import w3.i_2;

class g_2 extends f_2 {
    // Wraps the sequence so it can be used in a for-each loop.
    public static <T> Iterable<T> a(final a_2<? extends T> source) {
        // Fails fast when the receiver sequence is null, before any wrapper is built.
        i_2.d(source, "$this$asIterable");
        // The wrapper holds no state of its own, so each call to iterator() asks the source for a
        // fresh iterator.
        final class AsIterable implements Iterable<T>, x3.a_2 {
            @Override
            @SuppressWarnings("unchecked")
            public Iterator<T> iterator() {
                // The cast is unchecked but sound in practice: the source yields subtypes of T,
                // which are only read through this iterator.
                return (Iterator<T>) source.iterator();
            }
        }
        return new AsIterable();
    }
}
