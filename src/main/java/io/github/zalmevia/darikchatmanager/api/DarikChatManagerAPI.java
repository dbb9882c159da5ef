/*
 * Static, read-only lookups for other plugins: mute state, time left on a mute, current strikes,
 * and the categories the local word lists find in a message. Each call fetches the running plugin
 * first. When the plugin is not enabled, the call throws IllegalStateException, so callers should
 * use these only while the plugin is loaded.
 */
package io.github.zalmevia.darikchatmanager.api;

import io.github.zalmevia.darikchatmanager.DarikChatManager;
import io.github.zalmevia.darikchatmanager.data.PlayerData;
import io.github.zalmevia.darikchatmanager.text.Normalizer;
import io.github.zalmevia.darikchatmanager.words.Match;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The small surface other plugins can call.
 * <p>
 * Everything here is a read of the plugin's own state; nothing lets an outside plugin
 * change it.
 */
public final class DarikChatManagerAPI {

	private DarikChatManagerAPI() {
	}

	/** The plugin, which every call below reads from; fails when it is not enabled. */
	private static DarikChatManager plugin() {
		DarikChatManager plugin = DarikChatManager.get();
		if (plugin == null) {
			throw new IllegalStateException("Darik ChatManager is not enabled");
		}
		return plugin;
	}

	/**
	 * Whether the player is currently muted.
	 *
	 * @param player who to look at
	 */
	public static boolean isMuted(UUID player) {
		// A player with no stored data counts as not muted.
		PlayerData data = plugin().data().find(player);
		return data != null && data.muted();
	}

	/**
	 * How long the player has left muted. Zero if they are not muted.
	 *
	 * @param player who to look at
	 */
	public static long getMuteLeft(UUID player) {
		PlayerData data = plugin().data().find(player);
		return data != null && data.muted() ? data.muteLeft() : 0L;
	}

	/**
	 * The number of strikes the player currently carries.
	 *
	 * @param player who to look at
	 */
	public static int getStrikes(UUID player) {
		PlayerData data = plugin().data().find(player);
		// The configured forgetAfterMillis window is handed to strikes, so the count depends on
		// that setting. A player with no stored data has zero strikes.
		return data == null ? 0 : data.strikes(plugin().settings().forgetAfterMillis);
	}

	/**
	 * The categories a message would touch, judged by the local word lists alone.
	 * <p>
	 * This never involves the AI.
	 *
	 * @param message the raw text
	 * @return the touched categories, in the order they were found
	 */
	public static Set<String> findCategories(String message) {
		Set<String> out = new LinkedHashSet<>();
		// The message is normalized before matching, and the settings' isEnabled check is passed
		// to the lookup as its filter. The LinkedHashSet drops repeats but keeps the order of
		// first discovery, so two matches in one category give a single entry.
		for (Match match : plugin().words().find(Normalizer.normalize(message), plugin().settings()::isEnabled)) {
			out.add(match.category());
		}
		return out;
	}
}
