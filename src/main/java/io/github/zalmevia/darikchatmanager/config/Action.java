/*
 * Ranks message outcomes by declaration order, so ordinal serves as severity. parse maps trimmed,
 * case-insensitive English and Spanish words to a constant, and max keeps the higher-ranked one.
 */
package io.github.zalmevia.darikchatmanager.config;

import java.util.Locale;

/** What to do with a message, from mildest to harshest. */
public enum Action {
    NOTHING, NOTIFY, CENSOR, BLOCK;

    /** Reads an action word. Null when the word is not one. */
    public static Action parse(String text) {
        if (text == null) return null;
        switch (text.trim().toLowerCase(Locale.ROOT)) {
            case "nothing", "none", "nada" -> { return NOTHING; }
            case "notify", "warn", "avisar" -> { return NOTIFY; }
            case "censor", "censurar" -> { return CENSOR; }
            case "block", "bloquear" -> { return BLOCK; }
            default -> { return null; }
        }
    }

    /** The lowercase name. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The harshest of the two. */
    public Action max(Action other) {
        // A null other keeps this; e.g. NOTIFY.max(BLOCK) is BLOCK and BLOCK.max(NOTIFY) is BLOCK.
        return other != null && other.ordinal() > this.ordinal() ? other : this;
    }
}
