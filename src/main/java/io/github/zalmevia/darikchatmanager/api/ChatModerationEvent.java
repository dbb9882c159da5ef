/*
 * Wraps one moderation Outcome as a cancellable Bukkit event, so listeners can read who wrote a
 * message, what caught it and what was decided. Every getter reads straight from the Outcome, and
 * the cancelled flag is the only state a listener can change.
 */
package io.github.zalmevia.darikchatmanager.api;

import io.github.zalmevia.darikchatmanager.filter.Outcome;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Carries the judgement made about a player's message.
 * <p>
 * It is the same event whether a rule or the AI caught the message, and it can be
 * cancelled.
 */
public class ChatModerationEvent extends Event implements Cancellable {

	/**
	 * Bukkit finds handlers through the static getHandlerList, so every instance shares one list
	 * and getHandlers must return that same list.
	 */
	private static final HandlerList HANDLERS = new HandlerList();

	private final Player player;
	private final Outcome outcome;
	private boolean cancelled;

	/**
	 * Pass async as true when firing from a thread other than the server's main thread, because
	 * Bukkit checks this flag against the calling thread.
	 */
	public ChatModerationEvent(boolean async, Player player, Outcome outcome) {
		super(async);
		this.player = player;
		this.outcome = outcome;
	}

	/** The player who wrote the message. */
	public Player getPlayer() {
		return player;
	}

	/** The id of whatever caught the message. */
	public String getSource() {
		return outcome.source.id();
	}

	public String getOriginalMessage() {
		return outcome.original;
	}

	public String getMessage() {
		return outcome.message;
	}

	public String getCategory() {
		return outcome.category;
	}

	public String getAction() {
		return outcome.action.id();
	}

	public boolean isStrike() {
		return outcome.strike;
	}

	public boolean isWatchOnly() {
		return outcome.watchOnly;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void setCancelled(boolean cancel) {
		cancelled = cancel;
	}

	@Override
	public HandlerList getHandlers() {
		return HANDLERS;
	}

	public static HandlerList getHandlerList() {
		return HANDLERS;
	}
}
