/*
 * Tracks one provider's request budget and health across threads. tryTake gates each request
 * against a sliding one-minute window, a daily count and any active pause; success and failure
 * record the outcomes, and failure can set a pause that tryTake then honours. Daily counters reset
 * lazily, when a method that calls rollDay sees a new date. Nearly every method is synchronized on
 * the instance; the JSON-mode flag is volatile instead.
 */
package io.github.zalmevia.darikchatmanager.ai;

import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Per-provider pacing and health: how many requests went out this minute and today, whether
 * the provider is paused, and what it last said.
 */
public final class ProviderState {

    public final String name;

    /**
     * Send times in epoch ms, oldest first; entries older than 60 s are dropped at the start of
     * each tryTake.
     */
    private final Deque<Long> lastMinute = new ArrayDeque<>();
    /**
     * The date the daily counters belong to, in the system's default time zone.
     */
    private LocalDate day = LocalDate.now();
    private int usedToday;
    private int errorsInRow;
    /**
     * Epoch ms before which tryTake refuses; 0 means not paused.
     */
    private long pausedUntil;
    /** True once this provider has rejected JSON-output mode; we stop asking for it. */
    private volatile boolean noJsonMode;

    private String lastError = "";
    private long lastErrorAt;
    private long lastLatency;
    private int answeredToday;
    private int failedToday;

    public ProviderState(String name) {
        this.name = name;
    }

    /**
     * Every caller is synchronized, so the reset happens under the instance lock.
     */
    private void rollDay() {
        LocalDate today = LocalDate.now();
        if (!today.equals(day)) {
            day = today;
            usedToday = 0;
            answeredToday = 0;
            failedToday = 0;
        }
    }

    /**
     * Is there room for one more request right now? Takes a slot if so — counting the slot is
     * what stops two threads reading "one free" at the same moment.
     */
    public synchronized boolean tryTake(int perMinute, int perDay) {
        rollDay();
        long now = System.currentTimeMillis();
        // A pause refuses at once, before expired slots are pruned and without taking a slot.
        if (now < pausedUntil) return false;
        while (!lastMinute.isEmpty() && now - lastMinute.peekFirst() > 60_000) lastMinute.pollFirst();
        // A limit of 0 or less means no limit. With perMinute 2 and sends 10 s and 70 s ago, the
        // 70 s one was just dropped, one remains, and a slot is taken.
        if (perMinute > 0 && lastMinute.size() >= perMinute) return false;
        if (perDay > 0 && usedToday >= perDay) return false;
        // The slot is recorded only after both limit checks pass, inside the same lock.
        lastMinute.addLast(now);
        usedToday++;
        return true;
    }

    public synchronized void success(long latencyMillis) {
        errorsInRow = 0;
        lastLatency = latencyMillis;
        answeredToday++;
    }

    /**
     * Record a failure and pause the provider if it warrants it.
     * @return whether the provider was paused by this failure.
     */
    public synchronized boolean failure(ProviderException e, int pauseAfter, long pauseForMillis) {
        rollDay();
        failedToday++;
        errorsInRow++;
        // Builds text such as "rate_limit 429: too many", leaving out the status when it is 0.
        lastError = e.kind.name().toLowerCase() + (e.status > 0 ? " " + e.status : "") + ": " + e.getMessage();
        lastErrorAt = System.currentTimeMillis();

        long pause = 0;
        // A rate limit pauses for the provider's retry delay capped at one hour, or one minute if
        // none was given; an auth failure pauses for at least ten minutes; any other kind pauses
        // only once pauseAfter failures have come in a row. A retry delay of 7 200 000 ms becomes
        // 3 600 000.
        if (e.kind == ProviderException.Kind.RATE_LIMIT) {
            pause = e.retryAfterMillis > 0 ? Math.min(e.retryAfterMillis, 60 * 60_000) : 60_000;
        } else if (e.kind == ProviderException.Kind.AUTH) {
            pause = Math.max(pauseForMillis, 10 * 60_000);
        } else if (errorsInRow >= pauseAfter) {
            pause = pauseForMillis;
        }
        if (pause > 0) {
            pausedUntil = System.currentTimeMillis() + pause;
            // The streak restarts with each pause, so pauseAfter fresh failures are needed before
            // the next one.
            errorsInRow = 0;
            return true;
        }
        return false;
    }

    public synchronized boolean paused() {
        return System.currentTimeMillis() < pausedUntil;
    }

    public synchronized long pausedFor() {
        return Math.max(0, pausedUntil - System.currentTimeMillis());
    }

    /**
     * Lifts a pause at once and clears the failure streak.
     */
    public synchronized void resume() {
        pausedUntil = 0;
        errorsInRow = 0;
    }

    public synchronized int usedToday() {
        rollDay();
        return usedToday;
    }

    /** Put a persisted counter back, but only for the day it was counted on. */
    public synchronized void restoreUsage(LocalDate day, int used) {
        // A count from another day is ignored; for today the larger of the stored and current
        // counts is kept, so restoring never lowers usage: current 5 and stored 12 give 12.
        if (LocalDate.now().equals(day)) {
            this.day = day;
            this.usedToday = Math.max(this.usedToday, used);
        }
    }

    public synchronized int answeredToday() {
        rollDay();
        return answeredToday;
    }

    public synchronized int failedToday() {
        rollDay();
        return failedToday;
    }

    public synchronized String lastError() {
        return lastError;
    }

    public synchronized long lastErrorAt() {
        return lastErrorAt;
    }

    public synchronized long lastLatency() {
        return lastLatency;
    }

    /**
     * Not synchronized: the volatile field makes one thread's disable visible to all the others,
     * and nothing here ever clears it.
     */
    public boolean noJsonMode() {
        return noJsonMode;
    }

    public void disableJsonMode() {
        noJsonMode = true;
    }
}
