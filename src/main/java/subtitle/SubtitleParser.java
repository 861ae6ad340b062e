/*
 * Parses an SRT document line by line into SubtitleData. A timing line opens a new cue, and the
 * non-blank lines after it are joined with newlines as its text. A blank line, the next timing
 * line or the end of the file stores the cue under its start time in milliseconds.
 */
package subtitle;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads an SRT file: blocks of an optional number, a "hh:mm:ss,mmm --> hh:mm:ss,mmm" line and the
 * text lines, separated by blank lines.
 */
public class SubtitleParser {
    /**
     * Hours take any number of digits, minutes and seconds one or two, and the fraction one to
     * three digits after a comma or dot. Because find() is used, other text may surround the
     * timing.
     */
    private static final Pattern TIMES = Pattern.compile(
            "(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})\\s*-->\\s*(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})");

    public SubtitleData parse(Context context, Uri uri) throws IOException {
        SubtitleData data = new SubtitleData();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            SubtitleData.Entry entry = null;
            StringBuilder text = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // The byte-order mark is removed before trimming, so the first line of a file that
                // starts with one still matches.
                line = line.replace("\uFEFF", "").trim();
                Matcher m = TIMES.matcher(line);
                if (m.find()) {
                    add(data, entry, text);
                    entry = new SubtitleData.Entry();
                    entry.start = new SubtitleData.Time(millis(m, 1));
                    entry.end = new SubtitleData.Time(millis(m, 5));
                    text.setLength(0);
                } else if (line.isEmpty()) {
                    add(data, entry, text);
                    entry = null;
                } else if (entry != null) {
                    if (text.length() > 0) text.append('\n');
                    text.append(line);
                }
            }
            add(data, entry, text);
        }
        return data;
    }

    /**
     * A later cue with the same start time replaces the earlier one in the map.
     */
    private static void add(SubtitleData data, SubtitleData.Entry entry, StringBuilder text) {
        if (entry == null) return;
        entry.text = text.toString();
        data.entries.put(entry.start.getMillis(), entry);
    }

    private static int millis(Matcher m, int group) {
        // The fraction is padded on the right to three digits, so 01:02:03,4 gives
        // ((1*60+2)*60+3)*1000+400 = 3723400.
        String ms = (m.group(group + 3) + "00").substring(0, 3);
        return ((Integer.parseInt(m.group(group)) * 60 + Integer.parseInt(m.group(group + 1))) * 60
                + Integer.parseInt(m.group(group + 2))) * 1000 + Integer.parseInt(ms);
    }
}
