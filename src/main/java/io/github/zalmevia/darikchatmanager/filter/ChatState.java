/*
 * Holds the chat lock and slow-mode delay. Volatile fields make a value set on one thread visible
 * to others.
 */
package io.github.zalmevia.darikchatmanager.filter;

/** Store staff choices for the session only. A restart removes them. */
public final class ChatState {
    private volatile boolean locked;
    private volatile int slowSeconds;

    public boolean locked() { return locked; }
    public void setLocked(boolean locked) { this.locked = locked; }
    public int slowSeconds() { return slowSeconds; }
    /**
     * Negative values are stored as 0.
     */
    public void setSlowSeconds(int seconds) { this.slowSeconds = Math.max(0, seconds); }
}
