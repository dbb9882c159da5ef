/*
 * Immutable description of one listed entry: its category, tier and kind, the spelling as written,
 * the normalised key and its words, a compiled pattern and the list it came from. Values are
 * stored as passed in; nothing is checked here.
 */
package io.github.zalmevia.darikchatmanager.words;

import java.util.regex.Pattern;

/**
 * One line of one {@code words/*.yml}, in normalised form.
 *
 * <p>Entries keep their category as text rather than as a constant, so a
 * category this jar does not know loads like one that it does.
 * {@link #written} is the spelling as written in the file, and {@link #key}
 * is the normalised form used for matching.
 */
public final class WordEntry {

    /** Which part of a category an entry was listed under: {@code words} or {@code context}. */
    public enum Tier { WORDS, CONTEXT }

    public enum Kind {
        WORD,
        /** Several words separated by spaces. */
        PHRASE,
        /** Matches words that begin with the entry. */
        PREFIX,
        /** Matches words that end with the entry. */
        SUFFIX,
        /** Matches words that contain the entry. */
        CONTAINS,
        /** A regular expression. */
        REGEX,
        /** Matched on the raw text. */
        RAW
    }

    public final String category;
    public final Tier tier;
    public final Kind kind;
    /** Exactly as written. */
    public final String written;
    /** The normalised form the matcher compares. */
    public final String key;
    /** The words of the entry; one element for a lone word. */
    public final String[] words;
    public final Pattern regex;
    /** Which list it came from. */
    public final String file;

    /**
     * Package-private, so entries are only created within the words package; the words array is
     * kept by reference, not copied.
     */
    WordEntry(String category, Tier tier, Kind kind, String written, String key, String[] words,
              Pattern regex, String file) {
        this.category = category;
        this.tier = tier;
        this.kind = kind;
        this.written = written;
        this.key = key;
        this.words = words;
        this.regex = regex;
        this.file = file;
    }

    /**
     * Gives text such as "free gold (spam, context)", with the tier lower-cased.
     */
    @Override
    public String toString() {
        return written + " (" + category + ", " + tier.name().toLowerCase() + ")";
    }
}
