package c4;

import kotlin.sequences.Sequence;

/**
 * Public entry point that delegates to the package-private helper in SequencesKt___SequencesKt.
 */
public final class SequencesKt extends SequencesKt___SequencesKt {
    /**
     * Same behaviour as the helper, including the null check that names $this$asIterable.
     */
    public static <T> Iterable<T> asIterable(Sequence<? extends T> source) {
        return SequencesKt___SequencesKt.asIterable(source);
    }
}
