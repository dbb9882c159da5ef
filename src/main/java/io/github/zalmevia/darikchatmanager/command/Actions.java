/*
 * Holds the staff moderation actions, written once so that every caller does the same work. The
 * actions cover muting, unmuting, forgiving strikes, clearing, locking and slowing chat, editing
 * the custom word lists, handling suggestions, and testing the filter and AI providers. Each
 * action makes its change through the plugin's services, then tells the sender, the target when
 * online, staff and the chat log. A word-list edit writes the custom file first and then reloads
 * the whole configuration; reload errors go to the sender in place of the success message. Work
 * that may wait on the filter or a provider runs through Tasks.async, and per-player sends go
 * through Tasks.entity.
 */
package io.github.zalmevia.darikchatmanager.command;

import io.github.zalmevia.darikchatmanager.DarikChatManager;
import io.github.zalmevia.darikchatmanager.ai.AIRequest;
import io.github.zalmevia.darikchatmanager.ai.AIResult;
import io.github.zalmevia.darikchatmanager.ai.ProviderException;
import io.github.zalmevia.darikchatmanager.ai.ProviderState;
import io.github.zalmevia.darikchatmanager.config.AISettings;
import io.github.zalmevia.darikchatmanager.config.Action;
import io.github.zalmevia.darikchatmanager.config.ConfigProblem;
import io.github.zalmevia.darikchatmanager.config.Messages;
import io.github.zalmevia.darikchatmanager.data.PlayerData;
import io.github.zalmevia.darikchatmanager.data.Suggestions;
import io.github.zalmevia.darikchatmanager.filter.Outcome;
import io.github.zalmevia.darikchatmanager.util.Durations;
import io.github.zalmevia.darikchatmanager.util.Tasks;
import io.github.zalmevia.darikchatmanager.util.Text;
import io.github.zalmevia.darikchatmanager.words.Match;
import io.github.zalmevia.darikchatmanager.words.WordFiles;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The things staff actions actually do, written once so every caller does the same work.
 */
public final class Actions {

	/** Where to get each provider's key. */
	public static final Map<String, String> KEY_PAGES = Map.of(
		"groq", "https://console.groq.com/keys",
		"gemini", "https://aistudio.google.com/apikey",
		"openrouter", "https://openrouter.ai/settings/keys",
		"cloudflare", "https://dash.cloudflare.com/profile/api-tokens",
		"openai_moderation", "https://platform.openai.com/api-keys",
		"ollama", "https://ollama.com/download"
	);

	private Actions() {
	}

	/**
	 * The plugin is looked up on every call instead of being kept in a field.
	 */
	private static DarikChatManager plugin() {
		return DarikChatManager.get();
	}

	private static Messages m() {
		return plugin().messages();
	}

	/**
	 * What the command was pointed at: a name, whoever it is, and whether they are here.
	 */
	public static final class Target {
		public final UUID uuid;
		public final String name;
		/** Null when the target is not on the server. */
		public final Player online;

		/**
		 * Package-private. Outside callers build a Target through of or target, and both of those
		 * look up the online player themselves.
		 */
		Target(UUID uuid, String name, Player online) {
			this.uuid = uuid;
			this.name = name;
			this.online = online;
		}

		/**
		 * Use this when the uuid is already known. online is whatever Bukkit reports for that uuid
		 * right now, or null when the player is offline.
		 */
		public static Target of(UUID uuid, String name) {
			return new Target(uuid, name, Bukkit.getPlayer(uuid));
		}
	}

	/**
	 * Resolve who a typed or picked name refers to.
	 * <p>
	 * A player online is found by name, ignoring case. One who has left is found from the
	 * stored player data. Null when neither knows the name.
	 */
	public static Target target(String name) {
		// An exact name lookup comes first. Only when it fails are all online players scanned with
		// equalsIgnoreCase, so typing "steve" still finds "Steve".
		Player online = Bukkit.getPlayerExact(name);
		if (online == null) {
			for (Player p : Bukkit.getOnlinePlayers()) {
				if (p.getName().equalsIgnoreCase(name)) {
					online = p;
					break;
				}
			}
		}
		if (online != null) {
			// The name comes from the player object, not from what was typed, so messages show the
			// correct capitalisation.
			return new Target(online.getUniqueId(), online.getName(), online);
		}

		// Offline fallback. The stored record supplies the uuid and name, and Bukkit is still
		// asked about that uuid in case the player is online under a name the scans missed.
		PlayerData data = plugin().data().findByName(name);
		if (data != null) {
			return new Target(data.uuid, data.name, Bukkit.getPlayer(data.uuid));
		}
		return null;
	}

	/**
	 * Mute a player and tell everyone who should know.
	 *
	 * @param by whoever asked, a player or the console
	 * @param millis how long, or {@code Long.MAX_VALUE} for forever
	 * @param reason in plain words; empty writes a default one
	 */
	public static void mute(CommandSender by, Target target, long millis, String reason) {
		Messages m = m();
		// A null, empty or whitespace-only reason becomes the mute.default_reason text. Any other
		// reason is trimmed, so "  spam " is stored as "spam".
		String why = reason == null || reason.trim().isEmpty() ? m.raw("mute.default_reason") : reason.trim();

		// The mute is stored before anyone is told, so every notice follows a recorded mute.
		plugin().moderation().mute(target.uuid, target.name, millis, why);

		String time = Durations.describe(millis);
		// Long.MAX_VALUE selects the forever wording for both the sender and the target. Any other
		// value uses the timed key with the described duration.
		m.send(by, millis == Long.MAX_VALUE ? "mute.done_forever" : "mute.done",
			"player", target.name, "time", time, "reason", why);

		// An offline target gets no notice here, but staff and the chat log are still told.
		if (target.online != null) {
			m.send(target.online, millis == Long.MAX_VALUE ? "player.muted_now_forever" : "player.muted_now",
				"time", time, "reason", why);
		}

		plugin().notifier().staff("staff.muted",
			"staff", by.getName(), "player", target.name, "time", time, "reason", why);
		// The log line reuses the same time text and reason as the messages, and logDays is passed
		// along with each write.
		plugin().chatLog().write("[MUTE] " + by.getName() + " muted " + target.name + " (" + time + "): " + why,
			plugin().settings().logDays);
	}

	/**
	 * Lift a mute early and tell everyone who should know.
	 */
	public static void unmute(CommandSender by, Target target) {
		Messages m = m();
		// A false result means there was no mute to lift, so nothing is announced or logged.
		if (!plugin().moderation().unmute(target.uuid, target.name)) {
			m.send(by, "unmute.not_muted", "player", target.name);
			return;
		}

		m.send(by, "unmute.done", "player", target.name);
		if (target.online != null) {
			m.send(target.online, "player.unmuted");
		}
		plugin().notifier().staff("staff.unmuted", "staff", by.getName(), "player", target.name);
		plugin().chatLog().write("[UNMUTE] " + by.getName() + " unmuted " + target.name, plugin().settings().logDays);
	}

	/**
	 * Wipe a player's strikes so their next offence starts from scratch.
	 */
	public static void forgive(CommandSender by, Target target) {
		// Forgiving always reports success. Nothing checks whether the player had any strikes.
		plugin().moderation().forgive(target.uuid, target.name);
		m().send(by, "forgive.done", "player", target.name);
		plugin().chatLog().write("[FORGIVE] " + by.getName() + " cleared the strikes of " + target.name,
			plugin().settings().logDays);
	}

	public static void clearChat(CommandSender by) {
		Messages m = m();
		// The notice is formatted once and shared by every player's task.
		String line = m.get("chat.cleared", "staff", by.getName());

		/*
		 * A chat screen can only be cleared by scrolling it full of blank lines. Staff
		 * are spared the blank lines and only get the notice.
		 */
		for (Player player : Bukkit.getOnlinePlayers()) {
			// Each player gets a separate Tasks.entity task. The permission check and all the
			// sends happen inside that task.
			Tasks.entity(player, () -> {
				if (!player.hasPermission("dcm.staff")) {
					// 100 blank lines push older chat off the screen. The notice is sent after
					// them so it stays visible at the bottom.
					for (int i = 0; i < 100; i++) {
						player.sendMessage(" ");
					}
				}
				player.sendMessage(line);
			});
		}
		// The loop only reaches players, so a console sender is given the notice directly. A
		// player sender already got it in the loop.
		if (!(by instanceof Player)) {
			by.sendMessage(line);
		}
	}

	/**
	 * Lock or unlock the chat and announce it.
	 */
	public static void lockChat(CommandSender by, boolean lock) {
		// The state changes before the announcement, so the broadcast describes a state that is
		// already in force.
		plugin().chatState().setLocked(lock);
		broadcast(m().get(lock ? "chat.locked" : "chat.unlocked", "staff", by.getName()));
	}

	/**
	 * Make players wait the given number of seconds between messages; zero or less turns it off.
	 */
	public static void slowChat(CommandSender by, int seconds) {
		// Negative values are stored as zero, and the same seconds <= 0 test picks the off
		// message. So -5 both turns slow mode off and announces it as off.
		plugin().chatState().setSlowSeconds(Math.max(0, seconds));
		broadcast(seconds <= 0
			? m().get("chat.slow_off", "staff", by.getName())
			: m().get("chat.slow_on", "staff", by.getName(), "seconds", seconds));
	}

	/**
	 * Say something to every player and put it in the console, once.
	 */
	static void broadcast(String line) {
		// When the formatted line is empty, nothing is sent, not even to the console.
		if (line.isEmpty()) {
			return;
		}
		for (Player player : Bukkit.getOnlinePlayers()) {
			Tasks.entity(player, () -> player.sendMessage(line));
		}
		// The console gets exactly one copy. Players each get theirs through Tasks.entity.
		Bukkit.getConsoleSender().sendMessage(line);
	}

	/**
	 * Put a word on the custom list and reload so it takes effect at once.
	 *
	 * @param by who to tell if saving fails
	 * @param category a category id
	 * @param tier the tier to add the word under
	 * @param word as typed
	 */
	public static boolean addWord(CommandSender by, String category, String tier, String word) {
		Messages m = m();

		try {
			// The list key joins the category and tier with a dot; for example, category "insults"
			// with tier "context" gives "insults.context".
			WordFiles.appendToCustom(category + "." + tier, word);
		} catch (IOException ex) {
			m.send(by, "words.save_failed", "error", ex.getMessage());
			return false;
		}

		// The reload runs after the file write so the new word takes effect. If the reload reports
		// errors, the word stays in the file, the sender sees the problems, and the method returns
		// false.
		if (!reloadQuietly(by)) {
			return false;
		}

		// Only the context tier has its own wording; every other tier uses words.added.
		m.send(by, tier.equals("context") ? "words.added_context" : "words.added",
			"word", word, "category", plugin().notifier().categoryName(category));
		return true;
	}

	/**
	 * Put a word on the custom allowed list and reload.
	 */
	public static boolean allowWord(CommandSender by, String word) {
		Messages m = m();

		try {
			WordFiles.appendToCustom("allowed", word);
		} catch (IOException ex) {
			m.send(by, "words.save_failed", "error", ex.getMessage());
			return false;
		}

		if (!reloadQuietly(by)) {
			return false;
		}

		m.send(by, "words.allowed", "word", word);
		return true;
	}

	public static void removeWord(CommandSender by, String word) {
		Messages m = m();

		int removed;
		try {
			// The returned count tells how many custom entries were removed. Zero means the word
			// was in no custom list, so no reload is done.
			removed = WordFiles.removeFromCustom(word);
		} catch (IOException ex) {
			m.send(by, "words.save_failed", "error", ex.getMessage());
			return;
		}

		if (removed == 0) {
			m.send(by, "words.not_in_custom", "word", word);
			return;
		}

		// Success is reported only after a clean reload. On errors, reloadQuietly has already
		// shown the problems.
		if (reloadQuietly(by)) {
			m.send(by, "words.removed", "word", word);
		}
	}

	/**
	 * Act on a suggestion.
	 * <p>
	 * A word goes under the tier that was asked for and the suggested category, or
	 * "insults" (else the first category) when that one is missing or unknown. The
	 * suggestion only leaves the queue once the word was really saved.
	 */
	public static void approve(CommandSender by, Suggestions.Suggestion s, String tier) {
		boolean done;

		// ALLOW suggestions go on the allowed list, and their category and tier are ignored.
		if (s.type == Suggestions.Type.ALLOW) {
			done = allowWord(by, s.word);
		} else {
			String category = s.category;
			// A null category, or one the settings do not know, is replaced by insults when that
			// category exists, and otherwise by the first id from categoryIds.
			if (category == null || plugin().settings().category(category) == null) {
				category = plugin().settings().categories.containsKey("insults")
					? "insults" : plugin().settings().categoryIds().get(0);
			}
			done = addWord(by, category, tier, s.word);
		}

		// After any save or reload failure the suggestion stays queued, so it can be approved
		// again later.
		if (done) {
			plugin().data().suggestions().remove(s.id());
		}
	}

	/**
	 * Reject a suggestion.
	 */
	public static void reject(CommandSender by, Suggestions.Suggestion s) {
		// Rejecting changes no word list, so no reload is needed.
		plugin().data().suggestions().reject(s.id());
		m().send(by, "suggestions.rejected", "word", s.word);
	}

	/**
	 * Reloads the whole plugin configuration. On errors it sends the problems to the sender and
	 * returns false. On success it sends nothing itself and leaves the success message to the
	 * caller.
	 */
	private static boolean reloadQuietly(CommandSender by) {
		List<ConfigProblem> problems = plugin().reload();
		if (ConfigProblem.hasErrors(problems)) {
			plugin().report(by, problems);
			return false;
		}
		return true;
	}

	/**
	 * Run a message through the filter and report every word it found, what the AI said
	 * and what would be done.
	 */
	public static void test(CommandSender by, String message) {
		Messages m = m();
		// The checking notice goes out before the async task, because the filter result may take
		// some time to arrive.
		m.send(by, "test.checking", "message", message);

		Tasks.async(() -> {
			// The filter runs off the main thread. The Outcome it returns carries the matches, the
			// AI result, the action and the censored text, all of which are reported below.
			Outcome outcome = plugin().filter().test(message, true);
			Messages mm = m();

			// An advertising outcome reports the detected domains from outcome.detail in place of
			// word matches, and it also skips the AI section further down.
			if ("advertising".equals(outcome.category)) {
				mm.send(by, "test.ads", "domains", outcome.detail);
			} else if (outcome.matches.isEmpty()) {
				mm.send(by, "test.no_words");
			} else {
				List<String> lines = new ArrayList<>();
				for (Match match : outcome.matches) {
					// Each line shows the text found, the list entry it matched, and the
					// category's display name. It also shows the tier and match method, translated
					// through tier.* and how.* keys built from the lower-cased enum names.
					lines.add(mm.raw("test.word",
						"found", match.found,
						"entry", match.entry.written,
						"category", plugin().notifier().categoryName(match.category()),
						"tier", mm.raw("tier." + match.tier.name().toLowerCase(Locale.ROOT)),
						"how", mm.raw("how." + match.how.name().toLowerCase(Locale.ROOT))));
				}
				// The lines are joined with the test.separator message text.
				mm.send(by, "test.words", "words", String.join(mm.raw("test.separator"), lines));
			}

			AIResult ai = outcome.ai;
			if (!"advertising".equals(outcome.category)) {
				// A null AI result means the AI was not asked. usable() then decides whether to
				// report it as not needed or as off.
				if (ai == null) {
					mm.send(by, plugin().ai().usable() ? "test.ai_not_needed" : "test.ai_off");
				} else if (ai.flagged()) {
					mm.send(by, "test.ai_flagged", "provider", ai.provider, "time", ai.millis,
						"categories", categoryNames(ai.categories), "reason", ai.reason);
				} else if (ai.answered()) {
					mm.send(by, "test.ai_clean", "provider", ai.provider, "time", ai.millis, "reason", ai.reason);
				} else {
					mm.send(by, "test.ai_failed", "reason", ai.reason);
				}
			}

			// For any action other than NOTHING, the censored text is shown only for CENSOR. The
			// strike and watch-mode notes are added only when they apply.
			if (outcome.action == Action.NOTHING) {
				mm.send(by, "test.result_nothing");
			} else {
				mm.send(by, "test.result",
					"action", mm.raw("action." + outcome.action.id()),
					"category", plugin().notifier().categoryName(outcome.category));
				if (outcome.action == Action.CENSOR) {
					mm.send(by, "test.censored", "message", outcome.message);
				}
				if (outcome.strike) {
					mm.send(by, "test.strike");
				}
				if (plugin().settings().watch) {
					mm.send(by, "test.watch_mode");
				}
			}
		});
	}

	/**
	 * Maps category ids to display names and drops repeated names. An empty set shows "-".
	 */
	private static String categoryNames(Set<String> ids) {
		Set<String> names = new LinkedHashSet<>();
		for (String id : ids) {
			names.add(plugin().notifier().categoryName(id));
		}
		return names.isEmpty() ? "-" : String.join(", ", names);
	}

	/**
	 * Ask a provider, or every configured one, what it thinks of a fixed sample, to see
	 * whether it answers at all.
	 */
	public static void testAi(CommandSender by, String only) {
		Messages m = m();
		AISettings ai = plugin().aiSettings();

		List<String> names = new ArrayList<>();
		// Candidates come from ai.order, and names with no provider entry are skipped. When only
		// is set, the name match ignores case.
		for (String name : ai.order) {
			AISettings.Provider p = ai.providers.get(name);
			if (p == null) continue;
			if (only != null && !name.equalsIgnoreCase(only)) continue;
			names.add(name);
		}
		// A requested provider that exists but is missing from the order list is still tested
		// under its lower-cased name. An unknown name instead gets the list of known providers.
		if (only != null && names.isEmpty()) {
			if (!ai.providers.containsKey(only.toLowerCase(Locale.ROOT))) {
				m.send(by, "ai.unknown_provider", "provider", only, "providers", String.join(", ", ai.providers.keySet()));
				return;
			}
			names.add(only.toLowerCase(Locale.ROOT));
		}

		if (names.isEmpty()) {
			m.send(by, "ai.none_ready");
			return;
		}

		m.send(by, "ai.testing", "count", names.size());

		// Providers are tried one after another inside a single task, and each result is reported
		// as soon as it arrives.
		Tasks.async(() -> {
			Messages mm = m();
			String sample = mm.raw("ai.test_sample");

			for (String name : names) {
				AISettings.Provider provider = ai.providers.get(name);
				// A provider that is not ready is skipped, with a pointer to where its key is
				// obtained, or to ai.yml when KEY_PAGES has no entry for that name.
				if (!provider.ready()) {
					mm.send(by, "ai.test_not_ready", "provider", name,
						"page", KEY_PAGES.getOrDefault(name, "ai.yml"));
					continue;
				}

				// The ai.test_sample text is sent with an empty map and an empty list, and the
				// provider name picks which provider answers.
				AIResult result = plugin().ai().test(new AIRequest(sample, Map.of(), List.of()), name);
				// Flagged and clean answers both count as working; only the message key differs
				// between them.
				if (!result.answered()) {
					mm.send(by, "ai.test_failed", "provider", name, "reason", result.reason);
				} else if (result.flagged()) {
					mm.send(by, "ai.test_ok", "provider", name, "model", provider.model,
						"time", result.millis, "categories", categoryNames(result.categories));
				} else {
					mm.send(by, "ai.test_ok_clean", "provider", name, "model", provider.model,
						"time", result.millis, "categories", categoryNames(result.categories));
				}
			}
		});
	}

	/**
	 * Ask a provider what models it can serve and list up to 80 of them.
	 */
	public static void models(CommandSender by, String provider) {
		Messages m = m();
		AISettings ai = plugin().aiSettings();

		// Provider names are matched in lower case, so any capitalisation finds the same entry.
		String name = provider.toLowerCase(Locale.ROOT);
		if (!ai.providers.containsKey(name)) {
			m.send(by, "ai.unknown_provider", "provider", provider, "providers", String.join(", ", ai.providers.keySet()));
			return;
		}

		m.send(by, "ai.models_loading", "provider", name);

		Tasks.async(() -> {
			try {
				List<String> ids = plugin().ai().models(name);
				Messages mm = m();
				mm.send(by, "ai.models_header", "provider", name, "count", ids.size());

				// At most the first 80 ids are shown; for example, 95 ids show 80 followed by a
				// line saying 15 more. The shown ids are joined and wrapped at 90 characters per
				// line.
				List<String> shown = ids.size() > 80 ? ids.subList(0, 80) : ids;
				for (String line : Text.wrap(String.join(", ", shown), 90)) {
					by.sendMessage(mm.get("ai.models_line", "models", line));
				}
				if (ids.size() > shown.size()) {
					mm.send(by, "ai.models_more", "count", ids.size() - shown.size());
				}
			} catch (ProviderException ex) {
				m().send(by, "ai.models_failed", "provider", name, "reason", ex.getMessage());
			}
		});
	}

	/**
	 * The live state of the AI: what is configured, what is paused, how much of each
	 * daily allowance has gone, and any error from the last hour.
	 */
	public static void aiStatus(CommandSender by) {
		Messages m = m();
		AISettings ai = plugin().aiSettings();

		// The header shows whether the AI is enabled and which mode is set: ai.mode_wait when
		// waitForAnswer is on, ai.mode_after otherwise.
		m.send(by, "ai.status_header",
			"state", ai.enabled ? m.raw("ai.state_on") : m.raw("ai.state_off"),
			"mode", m.raw(ai.waitForAnswer ? "ai.mode_wait" : "ai.mode_after"));

		// Providers are listed in configured order, and order names with no provider entry are
		// skipped.
		for (String name : ai.order) {
			AISettings.Provider provider = ai.providers.get(name);
			if (provider == null) continue;

			ProviderState state = plugin().ai().state(name);
			String condition = providerState(provider, state);

			// A perDay of zero or less shows as ∞, and a last latency of zero or less shows as
			// "-".
			m.send(by, "ai.status_line", "provider", name, "model", provider.model, "state", condition,
				"used", state.usedToday(),
				"limit", provider.perDay <= 0 ? "∞" : provider.perDay,
				"latency", state.lastLatency() > 0 ? state.lastLatency() + "ms" : "-");

			// An error is shown only if it is non-empty and from the last 60 minutes (60 * 60_000
			// ms). It is cut to 120 characters and shown with its age.
			if (state.lastError() != null && !state.lastError().isEmpty() && System.currentTimeMillis() - state.lastErrorAt() < 60 * 60_000L) {
				m.send(by, "ai.status_error", "error", Text.shorten(state.lastError(), 120),
					"ago", Durations.describe(System.currentTimeMillis() - state.lastErrorAt()));
			}
		}

		// The none-ready notice is added after the list whenever readyProviders is empty.
		if (ai.readyProviders().isEmpty()) {
			m.send(by, "ai.none_ready");
		}
	}

	/**
	 * The checks run in a fixed order and the first one that applies wins: disabled, no key,
	 * paused (with time left), daily limit reached (only when perDay is positive), and otherwise
	 * ready. For example, a disabled provider with no key shows as off.
	 */
	public static String providerState(AISettings.Provider provider, ProviderState state) {
		Messages m = m();
		if (!provider.enabled) return m.raw("ai.provider_off");
		if (!provider.ready()) return m.raw("ai.provider_no_key");
		if (state.paused()) return m.raw("ai.provider_paused", "time", Durations.describe(state.pausedFor()));
		if (provider.perDay > 0 && state.usedToday() >= provider.perDay) return m.raw("ai.provider_limit");
		return m.raw("ai.provider_ready");
	}

	/** Wipe pauses on one provider, or on all of them, so traffic returns at once. */
	public static void resume(CommandSender by, String only) {
		AISettings ai = plugin().aiSettings();
		int count = 0;
		// Unlike testAi, this walks every configured provider, not just those in the order list.
		// The count tells how many were resumed, and it is zero when only matches no provider.
		for (String name : ai.providers.keySet()) {
			if (only != null && !name.equalsIgnoreCase(only)) continue;
			plugin().ai().state(name).resume();
			count++;
		}
		m().send(by, "ai.resumed", "count", count);
	}
}
