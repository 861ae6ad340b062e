package subtitle;

import java.util.TreeMap;

/**
 * The cues of one SRT file, keyed by start time in milliseconds, so iteration runs in start-time
 * order.
 */
public class SubtitleData {
    /**
     * A second cue with the same start replaces the first, since the key is the start time.
     */
    public final TreeMap<Integer, Entry> entries = new TreeMap<>();

    public static class Entry {
        public Time start;
        public Time end;
        public String text;
    }

    public static class Time {
        private final int millis;

        Time(int millis) {
            this.millis = millis;
        }

        public int getMillis() {
            return millis;
        }
    }
}
