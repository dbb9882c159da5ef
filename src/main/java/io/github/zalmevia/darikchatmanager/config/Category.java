/*
 * Immutable holder of one category's settings: enabled flag, action, strike flag, the action to
 * use without AI, and whether to ask AI; the constructor only stores its arguments.
 */
package io.github.zalmevia.darikchatmanager.config;

/** One moderation category. */
public final class Category {
    public final String id;
    public final boolean enabled;
    public final Action action;
    public final boolean strike;
    /** Action to take without AI. */
    public final Action withoutAi;
    /** Send this category to AI to decide. */
    public final boolean askAi;

    public Category(String id, boolean enabled, Action action, boolean strike, Action withoutAi, boolean askAi) {
        this.id = id;
        this.enabled = enabled;
        this.action = action;
        this.strike = strike;
        this.withoutAi = withoutAi;
        this.askAi = askAi;
    }
}
