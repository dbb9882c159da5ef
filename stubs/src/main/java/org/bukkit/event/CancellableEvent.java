/* Stand-in for the server API (Bukkit): not the real server, only what the plug-in calls. */
package org.bukkit.event;

/** Shared base of the stand-in's cancellable events. */
public abstract class CancellableEvent extends Event implements Cancellable
{
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    protected CancellableEvent(boolean async) { super(async); }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
