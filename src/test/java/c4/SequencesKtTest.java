/*
 * Pins down the asIterable wrapper: it asks the sequence for a fresh iterator on every pass and
 * never earlier, and it rejects a null source through Kotlin's parameter null check.
 */
package c4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kotlin.sequences.Sequence;

import org.junit.Test;

public class SequencesKtTest {
    @Test
    public void eachIteratorCallAsksTheSourceAfresh() {
        List<String> items = new ArrayList<>(Arrays.asList("a", "b"));
        int[] calls = {0};
        Sequence<String> source = () -> { calls[0]++; return items.iterator(); };

        Iterable<String> wrapped = SequencesKt.asIterable(source);
        // Wrapping alone must not touch the source.
        assertEquals(0, calls[0]);

        List<String> first = new ArrayList<>();
        for (String s : wrapped) first.add(s);
        items.add("c");
        List<String> second = new ArrayList<>();
        for (String s : wrapped) second.add(s);

        assertEquals(Arrays.asList("a", "b"), first);
        assertEquals(Arrays.asList("a", "b", "c"), second);
        // Two loops make two iterator() calls, and the second pass sees "c" because nothing was
        // kept from the first.
        assertEquals(2, calls[0]);
    }

    @Test
    public void nullSourceIsRefusedNamingTheParameter() {
        NullPointerException e = assertThrows(NullPointerException.class, () -> SequencesKt.asIterable(null));
        // The message carries the name Kotlin gives the receiver parameter.
        assertTrue(e.getMessage().contains("$this$asIterable"));
    }
}
