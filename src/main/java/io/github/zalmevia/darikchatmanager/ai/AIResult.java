/*
 * Carries one AI verdict: its categories, severity, terms and reason, plus the answering provider
 * and the timing. The copies made by from() and asCached() change only the provider, time and
 * cached fields.
 */
package io.github.zalmevia.darikchatmanager.ai;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The AI's answer, or the reason there is none - "unavailable" is a result,
 * not an error.
 *
 * <p>Instances are immutable, so cached results can be shared.
 */
public final class AIResult
{
    public enum Status { FLAGGED, CLEAN, UNAVAILABLE }

    public final Status status;
    public final Set<String> categories;
    public final int severity;
    public final List<String> terms;
    /** The reason given; may be empty. */
    public final String reason;
    /** Which provider answered; empty for non-provider results. */
    public final String provider;
    /** Time spent on the call, millis. */
    public final long millis;
    public final boolean cached;

    public AIResult(
            Status status, Set<String> categories, int severity, List<String> terms,
            String reason, String provider, long millis, boolean cached)
    {
        this.status = status;
        // Categories are copied into an insertion-ordered set and made read-only; null becomes an
        // empty set.
        this.categories = categories == null
                ? Collections.emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<>(categories));
        this.severity = severity;
        this.terms = terms == null ? Collections.emptyList() : Collections.unmodifiableList(terms);
        // Null text becomes empty, so toString and callers can test isEmpty without null checks.
        this.reason = reason == null ? "" : reason;
        this.provider = provider == null ? "" : provider;
        this.millis = millis;
        this.cached = cached;
    }

    public static AIResult unavailable(String why)
    {
        // The reason is kept as why, so toString shows it in parentheses.
        return new AIResult(Status.UNAVAILABLE, null, 0, null, why, "", 0, false);
    }

    /** A copy of this result credited to a provider + elapsed time. */
    public AIResult from(String provider, long millis)
    {
        // Clears the cached flag, so a copy made from a cached result counts as a fresh answer.
        return new AIResult(status, categories, severity, terms, reason, provider, millis, false);
    }

    public AIResult asCached()
    {
        // Time is reset to 0 because a cache hit cost no provider call, and toString then shows
        // [cache] instead of a duration.
        return new AIResult(status, categories, severity, terms, reason, provider, 0, true);
    }

    public boolean flagged() { return status == Status.FLAGGED; }
    public boolean answered() { return status != Status.UNAVAILABLE; }

    @Override
    public String toString()
    {
        // FLAGGED with categories {a}, reason r, provider p and 420 ms, not cached, gives "FLAGGED
        // [a] (r) via p 420ms"; an uncached result with zero time shows no duration.
        return status
            + (categories.isEmpty() ? "" : " " + categories)
            + (reason.isEmpty() ? "" : " (" + reason + ")")
            + (provider.isEmpty() ? "" : " via " + provider)
            + (cached ? " [cache]" : (millis > 0 ? " " + millis + "ms" : ""));
    }
}
