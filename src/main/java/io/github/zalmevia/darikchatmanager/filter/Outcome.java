/*
 * Collects everything the filter decided about one piece of player text: its source, the original
 * and rewritten message, the chosen action with its category and language-key reason, censor
 * spans, word matches and any AI result. The constructor sets message to original, so changed()
 * stays false until a filter rewrites it. Code in this package marks a block through block().
 * Listeners read blocked(), changed() and the spans to apply the decision, and notable() tells
 * whether it deserves notifications and a log entry.
 */
package io.github.zalmevia.darikchatmanager.filter;

import io.github.zalmevia.darikchatmanager.ai.AIResult;
import io.github.zalmevia.darikchatmanager.config.Action;
import io.github.zalmevia.darikchatmanager.words.Match;

import java.util.ArrayList;
import java.util.List;

/** Everything learned about one piece of text. Handlers render it how they see fit. */
public final class Outcome {

    /**
     * Marker categories. notable() excludes SPAM, MUTED and LOCKED, so those outcomes raise no
     * admin notice or log entry even when acted on; ADVERTISING is not excluded.
     */
    public static final String SPAM = "spam";
    public static final String ADVERTISING = "advertising";
    public static final String MUTED = "muted";
    public static final String LOCKED = "locked";

    public final Source source;
    /** The message exactly as it was written, before any rewriting. */
    public final String original;
    /** What the message should be from this point on. */
    public String message;

    public Action action = Action.NOTHING;
    /** A filter id, one of the marker constants above, or null. */
    public String category;
    /** Message key in the language file. */
    public String reason;
    /**
     * Starts as an empty array, not null; block() replaces it with its varargs array.
     */
    public Object[] reasonArgs = new Object[0];

    /** Whether this offense counts against the player's strikes. */
    public boolean strike;
    /** The message would have been acted on, but moderation is in Watch mode. */
    public boolean watchOnly;

    public List<Match> matches = new ArrayList<>();
    /** Character ranges of the message to censor. */
    public List<int[]> spans = new ArrayList<>();
    public AIResult ai;
    public String detail = "";
    /** The decision depends on a verdict that has not arrived yet. */
    public boolean pending;

    public Outcome(Source source, String original) {
        this.source = source;
        this.original = original;
        this.message = original;
    }

    /** Whether the message is stopped instead of delivered. */
    public boolean blocked() {
        // In watch mode a BLOCK is recorded but not enforced, so this returns false and the
        // message is delivered.
        return action == Action.BLOCK && !watchOnly;
    }

    public boolean changed() {
        // Compares content, not identity: a filter that rewrites the text to an equal string
        // leaves the outcome unchanged.
        return !message.equals(original);
    }

    /** Worth admin notifications and a log entry. */
    public boolean notable() {
        // For example, BLOCK with category "spam" gives false, and BLOCK with category
        // "advertising" gives true.
        return action != Action.NOTHING
                && !MUTED.equals(category)
                && !LOCKED.equals(category)
                && !SPAM.equals(category);
    }

    /**
     * Returns this so a filter can set the block and return the outcome in one statement.
     */
    Outcome block(String reason, Object... args) {
        this.action = Action.BLOCK;
        this.reason = reason;
        this.reasonArgs = args;
        return this;
    }
}
