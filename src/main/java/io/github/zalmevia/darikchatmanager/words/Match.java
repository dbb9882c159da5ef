/*
 * Holds one hit from word matching: the entry that matched, the character span, the tier, the way
 * it was caught and the text actually written. All fields are final; category() and toString()
 * read through the entry for reports and logs.
 */
package io.github.zalmevia.darikchatmanager.words;

/**
 * One flagged piece of text, on its way to becoming a report.
 *
 * <p>It carries enough to explain itself: which entry matched, on which tier,
 * and what was actually written. {@link #how} says why this spelling was caught.
 */
public final class Match {

    /** How a spelling was caught. */
    public enum How {
        /** The word, exactly. */
        EXACT,
        /** A listed phrase. */
        PHRASE,
        /** A word beginning with one listed. */
        PREFIX,
        /** A word ending with one listed. */
        SUFFIX,
        /** A word containing one listed. */
        CONTAINS,
        /** A pattern from the word list. */
        REGEX,
        /** Letters repeated to slip past the exact match. */
        REPEATED_LETTERS,
        /** A letter or so off from a listed word. */
        TYPO,
        /** Caught on the raw text rather than the normalised one. */
        RAW
    }

    public final WordEntry entry;
    /** Character offsets of the span in the message. */
    public final int start;
    public final int end;
    /**
     * Kept apart from entry.tier; the constructor stores whatever tier it is given.
     */
    public final WordEntry.Tier tier;
    public final How how;
    /** What was written. */
    public final String found;

    public Match(WordEntry entry, int start, int end, WordEntry.Tier tier, How how, String found) {
        this.entry = entry;
        this.start = start;
        this.end = end;
        this.tier = tier;
        this.how = how;
        this.found = found;
    }

    public String category() {
        return entry.category;
    }

    /**
     * Produces a line such as "fr3e" ~ free [spam, words, typo], with the tier and how
     * lower-cased.
     */
    @Override
    public String toString() {
        return "\"" + found + "\" ~ " + entry.written + " [" + entry.category + ", "
                + tier.name().toLowerCase() + ", " + how.name().toLowerCase() + "]";
    }
}
