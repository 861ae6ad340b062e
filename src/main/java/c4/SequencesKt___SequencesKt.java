/*
 * Adapts a Kotlin Sequence to a Java Iterable by returning a wrapper whose iterator() asks the
 * sequence for a new iterator on every call, so the wrapper can be iterated as often as the
 * sequence itself allows.
 */
package c4;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.sequences.Sequence;

class SequencesKt___SequencesKt extends SequencesKt___SequencesJvmKt {
    // Wraps the sequence so it can be used in a for-each loop.
    public static <T> Iterable<T> asIterable(final Sequence<? extends T> source) {
        Intrinsics.checkNotNullParameter(source, "$this$asIterable");
        final class AsIterable implements Iterable<T>, KMappedMarker {
            @Override
            @SuppressWarnings("unchecked")
            public Iterator<T> iterator() {
                return (Iterator<T>) source.iterator();
            }
        }
        return new AsIterable();
    }
}
