/*
 * Carries a classified failure from an AI provider: its kind, the HTTP status when there was one,
 * and any retry delay the provider asked for. The short constructor sets both the status and the
 * retry delay to 0.
 */
package io.github.zalmevia.darikchatmanager.ai;

/** A failure from a provider, classified by kind. */
public final class ProviderException extends Exception {
    public enum Kind {
        RATE_LIMIT,
        AUTH,
        BAD_REQUEST,
        SERVER,
        TIMEOUT,
        NETWORK,
        PARSE         // answered, but not in a readable way
    }

    public final Kind kind;
    public final int status;
    /** When the provider asked us to come back, in ms from now. 0 = it didn't say. */
    public final long retryAfterMillis;

    public ProviderException(Kind kind, int status, String message, long retryAfterMillis) {
        super(message);
        this.kind = kind;
        this.status = status;
        this.retryAfterMillis = retryAfterMillis;
    }

    public ProviderException(Kind kind, String message) {
        this(kind, 0, message, 0);
    }
}
