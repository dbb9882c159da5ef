/*
 * Decides messages through external AI providers. review() answers from the cache when it can;
 * otherwise it takes a semaphore permit and runs run() on the executor. run() walks the providers
 * in the configured order, checks each one's quota and pause state through ProviderState, and
 * returns the first answer, which is then cached. configure() must run before review() can do any
 * work; it swaps the settings, categories and permit count and empties the cache. Provider states
 * outlive configure(), so quotas and usage counters carry across reloads, and usage() and
 * restoreUsage() persist them.
 */
package io.github.zalmevia.darikchatmanager.ai;

import io.github.zalmevia.darikchatmanager.config.AISettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * The AI decision layer: owns the provider states, the result cache and the
 * limit on parallel checks.
 *
 * <p>{@link #review} never blocks: it returns a future that completes on the
 * executor.
 */
public final class AIService
{
    /** Providers with quota state (kept across reloads). */
    private final Map<String, ProviderState> states = new ConcurrentHashMap<>();

    /** Cache entry: result + until-millis. */
    private static final class Cached
    {
        final AIResult result;
        final long until;

        Cached(AIResult result, long until) { this.result = result; this.until = until; }
    }

    /**
     * Access-ordered map: each get moves an entry to the end, and removeEldestEntry drops the
     * least recently used entry once more than 3000 are held. The map has no locking of its own,
     * so every use synchronizes on it.
     */
    private final Map<String, Cached> cache = new LinkedHashMap<String, Cached>(256, 0.75f, true)
    {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Cached> e)
        {
            return size() > 3000;
        }
    };

    private final java.util.concurrent.Executor executor;
    private final Consumer<String> log;
    private volatile AISettings settings;
    private volatile List<String> categories = List.of();
    /**
     * configure() replaces this semaphore rather than resizing it; review() keeps the instance it
     * acquired from, so each release goes back to that same semaphore.
     */
    private volatile java.util.concurrent.Semaphore permits = new java.util.concurrent.Semaphore(6);

    /** Last time each provider's error was logged (avoid flooding during outages). */
    private final Map<String, Long> lastLogged = new ConcurrentHashMap<>();

    public AIService(java.util.concurrent.Executor executor, Consumer<String> log)
    {
        this.executor = executor;
        this.log = log;
    }

    /** Applies ai.yml + the enabled category list. */
    public void configure(AISettings settings, java.util.Collection<String> categories)
    {
        this.settings = settings;
        this.categories = new ArrayList<>(categories);
        // Checks already running keep and release the old semaphore's permits.
        this.permits = new java.util.concurrent.Semaphore(settings.maxParallel);
        synchronized (cache)
        {
            cache.clear(); // settings changed: old verdicts no longer apply
        }
        // States are only ever added here, so a provider dropped from ai.yml keeps its counters.
        for (var name : settings.providers.keySet()) states.computeIfAbsent(name, ProviderState::new);
    }

    public AISettings settings() { return settings; }
    public boolean usable() { var s = settings; return s != null && s.usable(); }

    public ProviderState state(String provider)
    {
        return states.computeIfAbsent(provider, ProviderState::new);
    }

    public List<String> categories() { return categories; }

    /**
     * Asks the AI to review a message. Never blocks; the future completes with
     * UNAVAILABLE whenever the service cannot answer or refuses work.
     */
    public CompletableFuture<AIResult> review(AIRequest request, long budgetMillis)
    {
        // settings is read once, so the whole review uses one configuration even if configure()
        // runs meanwhile.
        var s = settings;
        if (s == null || !s.usable()) return CompletableFuture.completedFuture(AIResult.unavailable("no provider"));

        var cached = cached(request);
        if (cached != null) return CompletableFuture.completedFuture(cached);

        var semaphore = permits;
        // tryAcquire returns at once; when all permits are in use, the message gets UNAVAILABLE
        // "busy" instead of waiting.
        if (!semaphore.tryAcquire()) return CompletableFuture.completedFuture(AIResult.unavailable("busy"));

        var future = new CompletableFuture<AIResult>();
        try
        {
            executor.execute(() ->
            {
                try
                {
                    // Any throwable still completes the future, and finally returns the permit, so
                    // a failing check neither leaves the caller waiting nor keeps a permit.
                    future.complete(run(s, request, budgetMillis, null, true));
                }
                catch (Throwable error)
                {
                    future.complete(AIResult.unavailable("error: " + error));
                }
                finally
                {
                    semaphore.release();
                }
            });
        }
        catch (Exception rejected)
        {
            // The executor refused the task, so the lambda's finally never runs and the permit is
            // returned here instead.
            semaphore.release();
            future.complete(AIResult.unavailable("rejected"));
        }
        return future;
    }

    /**
     * Tests one message against one named provider, without the cache.
     * Blocking - callers run it off the game thread.
     */
    public AIResult test(AIRequest request, String onlyProvider)
    {
        var s = settings;
        if (s == null) return AIResult.unavailable("no settings");
        // The budget is one full timeout per listed provider, so 5000 ms and 3 providers give
        // 15000 ms, and the result is not cached. A name that is not in the order list ends with
        // "no provider".
        return run(s, request, s.timeoutMillis * Math.max(1, s.order.size()), onlyProvider, false);
    }

    /**
     * Tries the providers in order, skipping exhausted/paused ones, never
     * exceeding the total time budget. Blocking; off-thread only.
     */
    private AIResult run(
            AISettings s, AIRequest request, long budget, String onlyProvider, boolean cache)
    {
        // Categories are read once, so the prompt and the client see the same list.
        var known = categories;
        var system = Prompt.system(s, known);
        var user = Prompt.user(request);
        var deadline = System.currentTimeMillis() + budget;
        var skipped = new ArrayList<String>();

        for (var name : s.order)
        {
            var provider = s.providers.get(name);
            if (provider == null) continue;
            // While a single provider is tested, the other providers are passed over without a
            // note in skipped.
            if (onlyProvider != null && !onlyProvider.equalsIgnoreCase(name)) continue;
            if (!provider.ready())
            {
                if (onlyProvider != null) return AIResult.unavailable(name + ": not set up");
                continue; // nothing to call
            }

            // Less than 300ms left: no further provider is tried.
            var remaining = deadline - System.currentTimeMillis();
            // The loop stops instead of continuing, because every later provider faces the same
            // deadline.
            if (remaining < 300) { skipped.add(name + " no time"); break; }

            var state = state(name);
            // When tryTake refuses, the provider is noted as paused or over its limit and the next
            // one is tried.
            if (!state.tryTake(provider.perMinute, provider.perDay))
            {
                skipped.add(name + (state.paused() ? " paused" : " limit"));
                continue;
            }

            long started = System.currentTimeMillis();
            try
            {
                var client = ProviderClient.create(provider, state, s.jsonMode);
                // Each call gets the smaller of the per-call timeout and the time left. With an
                // 8000 ms budget and a 5000 ms timeout, a second provider tried after 5000 ms gets
                // 3000 ms.
                var result = client.check(system, user, request, known,
                        Math.min(s.timeoutMillis, remaining)).from(name,
                        System.currentTimeMillis() - started);
                // Only a success returns early; each failure below falls through to the next
                // provider.
                state.success(result.millis);
                if (cache) remember(s, request, result);
                return result;
            }
            catch (ProviderException e)
            {
                // failure() reports whether this error put the provider into its pause; the log
                // then shows the pause length in whole seconds, at least 1.
                boolean paused = state.failure(e, s.errorsBeforePause, s.pauseMillis);
                logOnce(name, "AI provider '" + name + "' failed (" + e.kind.name().toLowerCase()
                        + (e.status > 0 ? " " + e.status : "") + "): " + e.getMessage()
                        + (paused ? " - resting " + Math.max(1L, state.pausedFor() / 1000L) + "s" : ""));
                skipped.add(name + " " + e.kind.name().toLowerCase());
            }
            catch (RuntimeException e)
            {
                // Unexpected runtime errors count as a parse failure of the
                // provider instead of failing the review.
                state.failure(new ProviderException(ProviderException.Kind.PARSE, String.valueOf(e)),
                        s.errorsBeforePause, s.pauseMillis);
                logOnce(name, "AI provider '" + name + "' failed: " + e);
                skipped.add(name + " error");
            }
        }
        // The skip notes are joined into the reason, for example "a limit, b timeout"; with no
        // notes at all the reason is "no provider".
        return AIResult.unavailable(skipped.isEmpty() ? "no provider" : String.join(", ", skipped));
    }

    // ---- model lister -------------------------------------------------------

    /** Lists a provider's models. */
    public List<String> models(String providerName) throws ProviderException
    {
        var s = settings;
        var provider = s == null ? null : s.providers.get(providerName);
        if (provider == null) throw new ProviderException(ProviderException.Kind.BAD_REQUEST, "unknown provider");
        // Goes straight to the client, without taking a permit or calling tryTake as run() does.
        return ProviderClient.create(provider, state(providerName), s.jsonMode).models(s.timeoutMillis);
    }

    // ---- cache ----------------------------------------------------------------

    private AIResult cached(AIRequest request)
    {
        synchronized (cache)
        {
            var hit = cache.get(request.cacheKey());
            if (hit == null) return null;
            // Expired entries are removed only when they are looked up; the size limit drops the
            // rest.
            if (hit.until < System.currentTimeMillis())
            {
                cache.remove(request.cacheKey());
                return null;
            }
            // A hit comes back as a cached copy with zero time.
            return hit.result.asCached();
        }
    }

    private void remember(AISettings s, AIRequest request, AIResult result)
    {
        // UNAVAILABLE results are never stored, so the next identical message tries the providers
        // again.
        if (s.cacheMillis <= 0 || !result.answered()) return; // caching off, or no answer to keep
        synchronized (cache)
        {
            cache.put(request.cacheKey(),
                    new Cached(result, System.currentTimeMillis() + s.cacheMillis));
        }
    }

    /** Forgets the cached results. */
    public void clearCache()
    {
        synchronized (cache) { cache.clear(); }
    }

    private void logOnce(String provider, String message)
    {
        long now = System.currentTimeMillis();
        var last = lastLogged.get(provider);
        // A message that comes within 60 seconds of the last one logged for the same provider is
        // dropped, not queued.
        if (last == null || now - last > 60_000L)
        {
            lastLogged.put(provider, now);
            log.accept(message);
        }
    }

    /** Persisted counters: provider → today's used. */
    public Map<String, Integer> usage()
    {
        var out = new LinkedHashMap<String, Integer>();
        // Covers every provider that has a state, including ones known only from restoreUsage().
        for (var entry : states.entrySet()) out.put(entry.getKey(), entry.getValue().usedToday());
        return out;
    }

    public void restoreUsage(java.time.LocalDate day, Map<String, Integer> used)
    {
        // state() creates any missing entry, so usage for providers absent from ai.yml is kept as
        // well.
        for (var entry : used.entrySet()) state(entry.getKey()).restoreUsage(day, entry.getValue());
    }
}
