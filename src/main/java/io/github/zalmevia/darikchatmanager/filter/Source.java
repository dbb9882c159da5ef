/*
 * The five kinds of player text the filter checks; id() gives e.g. SIGN → "sign".
 */
package io.github.zalmevia.darikchatmanager.filter;

import java.util.Locale;

/** Where a piece of player text came from. */
public enum Source {
    CHAT,
    COMMAND,
    SIGN,
    BOOK,
    ANVIL;

    /** Lowercase id. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}
