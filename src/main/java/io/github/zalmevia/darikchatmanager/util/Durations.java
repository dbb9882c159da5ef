/*
 * Turns typed durations into milliseconds and back into short text. parse walks the characters
 * once, building a number from digits and folding it into a running total whenever a unit letter
 * follows, and returns -1 on any bad character. describe rounds up to whole seconds and prints the
 * two largest non-zero units. FOREVER marks permanent in both directions.
 */
package io.github.zalmevia.darikchatmanager.util;

import java.util.Locale;

/**
 * The duration grammar shared by every temporary punishment.
 *
 * <p>{@code 10s}, {@code 2h}, {@code 25h10m}, {@code 7d}, {@code 1w} and
 * {@code perm}. Units combine by adding, so {@code 1h30m} is an hour and a
 * half. A number without a unit counts as seconds.
 */
public final class Durations {

    /** What {@code perm}, {@code permanent}, {@code forever} and {@code siempre} mean. */
    public static final long FOREVER = Long.MAX_VALUE;

    private Durations() {}

    /**
     * Parses a duration, returning {@link #FOREVER} for permanent and
     * {@code -1} for anything that is not a duration.
     */
    public static long parse(String raw) {
        if (raw == null) {
            return -1;
        }
        String text = raw.trim().toLowerCase(Locale.ROOT);
        if (text.isEmpty()) {
            return -1;
        }
        if (text.equals("perm")
                || text.equals("permanent")
                || text.equals("forever")
                || text.equals("siempre")) {
            return FOREVER;
        }

        // pending is -1 while no digits are waiting, which is how a unit with no number before it,
        // such as "h" or "1hh", is caught.
        long total = 0;
        long pending = -1;
        for (char ch : text.toCharArray()) {
            if (Character.isDigit(ch)) {
                pending = (pending < 0 ? 0 : pending * 10) + (ch - '0');
                continue;
            }
            if (pending < 0) {
                return -1;
            }
            long multiplier;
            switch (ch) {
                case 's' -> multiplier = 1_000L;
                case 'm' -> multiplier = 60_000L;
                case 'h' -> multiplier = 3_600_000L;
                case 'd' -> multiplier = 86_400_000L;
                case 'w' -> multiplier = 604_800_000L;
                // Any other character, including an inner space as in "1 h", rejects the whole
                // string.
                default -> {
                    return -1;
                }
            }
            // Trace: "25h10m" adds 25 × 3 600 000 = 90 000 000, then 10 × 60 000 = 600 000, giving
            // 90 600 000. Repeated units simply add, so "1h2h" is three hours.
            total += pending * multiplier;
            pending = -1;
        }
        if (pending >= 0) {
            // A number left without a unit is seconds.
            total += pending * 1_000L;
        }
        return total;
    }

    /** Writes a duration the way people speak it, two units deep at most. */
    public static String describe(long ms) {
        if (ms == FOREVER) {
            return "∞";
        }
        // Rounds up, so 1 ms shows as "1s"; zero and negative values clamp to 0 and print "0s".
        long seconds = Math.max(0, (ms + 999L) / 1000L);
        long[] sizes = {604_800, 86_400, 3_600, 60, 1};
        String[] units = {"w", "d", "h", "m", "s"};
        StringBuilder out = new StringBuilder();
        int shown = 0;
        // Example: 90 600 000 ms is 90 600 s, giving "1d" then "1h", and the remaining 10 minutes
        // are dropped because only two units are shown. Zero units are skipped, so 3 660 s prints
        // "1h 1m".
        for (int i = 0; i < sizes.length && shown < 2; i++) {
            long amount = seconds / sizes[i];
            if (amount <= 0) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(amount).append(units[i]);
            seconds -= amount * sizes[i];
            shown++;
        }
        return out.length() == 0 ? "0s" : out.toString();
    }
}
