/*
 * Masks chosen character ranges of a message. apply sorts the spans, clips them to the message and
 * merges any that overlap or touch. It then rebuilds the text in one left-to-right pass, so
 * earlier replacements never shift later offsets. replacement turns each merged range into the
 * masked text for the configured style.
 */
package io.github.zalmevia.darikchatmanager.filter;

import io.github.zalmevia.darikchatmanager.config.Settings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Replaces exactly the dangerous words and never changes the words around them. */
public final class Censor {
    /**
     * Cycled through by the SYMBOLS style; with six characters, the seventh masked character
     * starts again at '#'.
     */
    private static final String SYMBOLS = "#@$%&!";

    private Censor() {}

    /** Joins the spans that touch, then writes the message once to avoid offset errors. */
    public static String apply(String message, List<int[]> spans, Settings.CensorStyle style, String text) {
        if (spans.isEmpty()) return message;
        List<int[]> sorted = new ArrayList<>(spans);
        sorted.sort(Comparator.comparingInt(a -> a[0]));

        List<int[]> merged = new ArrayList<>();
        for (int[] span : sorted) {
            // Offsets outside the message are clipped, and a span that becomes empty or reversed
            // is dropped.
            int start = Math.max(0, span[0]);
            int end = Math.min(message.length(), span[1]);
            if (start >= end) continue;
            // Spans are sorted by start, so only the last merged span can overlap. A start equal
            // to its end counts as touching: [0,3] and [3,5] become [0,5].
            if (!merged.isEmpty() && start <= merged.get(merged.size() - 1)[1]) {
                merged.get(merged.size() - 1)[1] = Math.max(merged.get(merged.size() - 1)[1], end);
            } else {
                merged.add(new int[]{start, end});
            }
        }

        StringBuilder out = new StringBuilder(message.length());
        int last = 0;
        for (int[] span : merged) {
            out.append(message, last, span[0]);
            out.append(replacement(message.substring(span[0], span[1]), style, text));
            last = span[1];
        }
        out.append(message.substring(last));
        return out.toString();
    }

    static String replacement(String word, Settings.CensorStyle style, String text) {
        // TEXT replaces the whole merged range with one copy of the text, whatever its length.
        if (style == Settings.CensorStyle.TEXT) return text;
        StringBuilder out = new StringBuilder(word.length());
        boolean first = true;
        int symbol = 0;
        for (int i = 0; i < word.length(); ) {
            // Works on code points, so a surrogate pair becomes one mask character.
            int cp = word.codePointAt(i);
            i += Character.charCount(cp);
            // Whitespace is kept and resets first, so FIRST_LETTER turns "bad word" into "b**
            // w***".
            if (Character.isWhitespace(cp)) {
                out.appendCodePoint(cp);
                first = true;
                continue;
            } else if (style == Settings.CensorStyle.FIRST_LETTER && first) {
                out.appendCodePoint(cp);
            } else if (style == Settings.CensorStyle.SYMBOLS) {
                out.append(SYMBOLS.charAt(symbol++ % SYMBOLS.length()));
            } else {
                out.append('*');
            }
            first = false;
        }
        return out.toString();
    }
}
