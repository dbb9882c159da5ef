/* Stand-in for the server API (Bukkit): not the real server, only what the plug-in calls. */
package org.bukkit.event;

public abstract class Event
{
    private final boolean async;

    protected Event() { this(false); }
    protected Event(boolean async) { this.async = async; }

    public final boolean isAsynchronous() { return async; }
    public String getEventName() { return getClass().getSimpleName(); }
    public abstract HandlerList getHandlers();
}
