/*
 * Decides what happens to one player message from a given source and returns an Outcome describing
 * it. check runs the steps in order, and each can return early: bypass, mute, chat lock, spam and
 * slow mode, advertising, then word matches and an optional AI review. decide turns matches and
 * any AI answer into a category, action, strike and censored text. finish applies watch mode and
 * fires a moderation event that can cancel the result. When the AI answer is not awaited, the
 * message goes out and later decides again once the answer arrives.
 */
package io.github.zalmevia.darikchatmanager.filter;

import io.github.zalmevia.darikchatmanager.ai.AIRequest;
import io.github.zalmevia.darikchatmanager.DarikChatManager;
import io.github.zalmevia.darikchatmanager.config.AISettings;
import io.github.zalmevia.darikchatmanager.config.Action;
import io.github.zalmevia.darikchatmanager.config.Category;
import io.github.zalmevia.darikchatmanager.config.Settings;
import io.github.zalmevia.darikchatmanager.data.PlayerData;
import io.github.zalmevia.darikchatmanager.data.Suggestions;
import io.github.zalmevia.darikchatmanager.text.Normalizer;
import io.github.zalmevia.darikchatmanager.util.Durations;
import io.github.zalmevia.darikchatmanager.words.Match;
import io.github.zalmevia.darikchatmanager.words.WordEntry;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.entity.Player;

/** Runs the moderation steps in a fixed order: mute, lock, spam, advertising, words and AI. */
public final class ChatFilter {
    private final DarikChatManager plugin;

    public ChatFilter(DarikChatManager plugin) {
        this.plugin = plugin;
    }

    /**
     * canWait says whether the caller may block for the AI answer. A chat message with
     * waitForAnswer off gets an asynchronous review. Any other case that cannot wait is decided
     * from local matches alone.
     */
    public Outcome check(Player player, Source source, String text, boolean canWait) {
        Settings s = plugin.settings();
        Outcome o = new Outcome(source, text);
        if (player.hasPermission("dcm.bypass")) return o;
        PlayerData data = plugin.data().get(player.getUniqueId(), player.getName());
        // Only chat and commands are subject to mute and spam checks.
        boolean talk = source == Source.CHAT || source == Source.COMMAND;

        if (talk && data.muted()) {
            o.category = "muted";
            long left = data.muteLeft();
            // A remaining time of Long.MAX_VALUE marks a permanent mute and selects a different
            // message key.
            return o.block(left == Long.MAX_VALUE ? "player.muted_forever" : "player.muted",
                    "time", Durations.describe(left), "reason", data.muteReason == null ? "" : data.muteReason);
        }
        if (source == Source.CHAT && plugin.chatState().locked() && !player.hasPermission("dcm.staff")) {
            o.category = "locked";
            return o.block("player.chat_locked");
        }

        String message = s.removeInvisible ? SpamGuard.stripInvisible(text) : text;
        // Slow mode applies only to chat, converted to milliseconds: 3 seconds gives 3000.
        long slow = source == Source.CHAT ? plugin.chatState().slowSeconds() * 1000L : 0L;
        // With spam disabled, the cooldown is 0 and repeat blocking is off, so only slow mode can
        // produce a hit.
        if (talk && (s.spamEnabled || slow > 0) && !player.hasPermission("dcm.bypass.spam")) {
            SpamGuard.Hit hit = plugin.spam().check(player.getUniqueId(), message, source == Source.CHAT,
                    s.spamEnabled ? s.cooldownMillis : 0, s.spamEnabled && s.blockRepeats, slow);
            // In watch mode a spam hit is ignored and the text is not rewritten.
            if (hit != null && !s.watch) {
                o.category = "spam";
                // Slow-mode hits never give a strike.
                o.strike = s.spamStrike && !hit.key.equals("chat_slow");
                plugin.data().stats().add("spam");
                // The wait is shown in seconds with one decimal and at least 0.1: 40 ms gives
                // "0.1", 2500 ms gives "2.5".
                return o.block("player." + hit.key, "time",
                        String.format(java.util.Locale.ROOT, "%.1f", Math.max(0.1, hit.waitMillis / 1000.0)));
            }
            if (s.spamEnabled && !s.watch) {
                message = SpamGuard.fixFlood(message, s.maxRepeatedLetters);
                message = SpamGuard.fixCaps(message, s.maxCapsPercent);
            }
        }
        o.message = message;

        if (s.adsEnabled && !player.hasPermission("dcm.bypass.advertising")) {
            // A found advertisement skips the word and AI checks entirely.
            List<String> ads = Advertising.find(message, s.adsAllowed);
            if (!ads.isEmpty()) {
                o.category = "advertising";
                o.action = s.adsAction;
                o.strike = s.adsStrike;
                o.detail = String.join(", ", ads);
                o.reason = "player.blocked_advertising";
                plugin.data().stats().add("advertising");
                return finish(player, o, s);
            }
        }

        // Character.isLetter counts letters of any script, so digits and symbols do not reach
        // minLetters.
        if (letters(message) < s.minLetters || player.hasPermission("dcm.bypass.words")) return o;
        plugin.data().stats().add("checked");
        List<Match> matches = plugin.words().find(Normalizer.normalize(message), s::isEnabled);
        AISettings ai = plugin.aiSettings();
        // Every-message mode asks the AI even without matches, but only for chat.
        boolean everyMessage = ai.enabled && ai.checkEveryMessage && source == Source.CHAT;
        if (matches.isEmpty() && !everyMessage) return o;
        o.matches = matches;
        if (!matches.isEmpty()) plugin.data().stats().add("suspicious");
        // Signs, books and anvils are never sent to the AI. Otherwise it is asked in every-message
        // mode, or when any matched category has askAi set.
        boolean askAi = plugin.ai().usable() && source != Source.SIGN && source != Source.BOOK
                && source != Source.ANVIL
                && (everyMessage || matches.stream().anyMatch(m -> askAi(s, m.category())));

        if (askAi) {
            AIRequest request = request(player, message, matches, ai);
            if (canWait && ai.waitForAnswer) {
                o.ai = waitFor(plugin.ai().review(request, ai.maxWaitMillis), ai.maxWaitMillis);
            } else if (source == Source.CHAT && !ai.waitForAnswer) {
                o.pending = true;
                o.watchOnly = s.watch;
                java.util.concurrent.CompletableFuture<io.github.zalmevia.darikchatmanager.ai.AIResult> future =
                        plugin.ai().review(request, ai.timeoutMillis * Math.max(1, ai.order.size()));
                future.thenAccept(result -> later(player, o, result));
                // The message goes ahead unchanged; later handles the answer after it has been
                // sent.
                return o;
            }
        }
        decide(o, s);
        return finish(player, o, s);
    }

    /**
     * The message was already delivered, so censor and block are downgraded to notify, and watch
     * mode removes the strike.
     */
    private void later(Player player, Outcome sent, io.github.zalmevia.darikchatmanager.ai.AIResult result) {
        Settings s = plugin.settings();
        // Builds a fresh Outcome rather than changing the one already returned to the caller.
        Outcome o = new Outcome(sent.source, sent.original);
        o.matches = sent.matches;
        o.ai = result;
        decide(o, s);
        if (o.action == io.github.zalmevia.darikchatmanager.config.Action.NOTHING) return;
        o.watchOnly = sent.watchOnly || s.watch;
        if (o.watchOnly) o.strike = false;
        // Reports the text as it was actually sent, replacing whatever decide produced.
        o.message = sent.message;
        o.detail = plugin.messages().raw("alert.already_sent");
        if (o.action == io.github.zalmevia.darikchatmanager.config.Action.CENSOR
                || o.action == io.github.zalmevia.darikchatmanager.config.Action.BLOCK) {
            o.action = io.github.zalmevia.darikchatmanager.config.Action.NOTIFY;
        }
        plugin.moderation().afterReview(player, o);
    }

    /** Applies the AI answer, or the local word matches when there is none. */
    void decide(Outcome o, Settings s) {
        decide(o, s, true);
    }

    /**
     * With record false, throwaway Suggestions and Stats are used, so the rule tester leaves no
     * trace.
     */
    void decide(Outcome o, Settings s, boolean record) {
        io.github.zalmevia.darikchatmanager.ai.AIResult result = o.ai;
        io.github.zalmevia.darikchatmanager.data.Suggestions suggestions = record
                ? plugin.data().suggestions() : new io.github.zalmevia.darikchatmanager.data.Suggestions();
        io.github.zalmevia.darikchatmanager.data.Stats stats = record ? plugin.data().stats()
                : new io.github.zalmevia.darikchatmanager.data.Stats();
        List<int[]> spans = new ArrayList<>();
        if (result != null && result.answered()) {
            stats.add("ai_checks");
            // On a clean AI answer nothing is enforced. WORDS-tier word matches are counted as
            // suggestions to allow the folded word.
            if (!result.flagged()) {
                stats.add("ai_clean");
                for (Match m : o.matches) {
                    if (m.tier == WordEntry.Tier.WORDS && m.entry.kind == WordEntry.Kind.WORD) {
                        suggestions.count(Suggestions.Type.ALLOW, Normalizer.fold(m.found), m.category(), o.original);
                    }
                }
                return;
            }
            stats.add("ai_flagged");
            Set<String> categories = new LinkedHashSet<>();
            // Keeps only the enabled AI categories. If none remain, it falls back to the matched
            // categories, then to "insults" or the first configured category.
            for (String c : result.categories) if (s.isEnabled(c)) categories.add(c);
            if (categories.isEmpty()) {
                for (Match m : o.matches) categories.add(m.category());
            }
            if (categories.isEmpty()) {
                categories.add(s.categories.containsKey("insults") ? "insults" : s.categoryIds().get(0));
            }
            // Returns null when no candidate category is enabled, which leaves the action
            // unchanged.
            Category main = strongest(s, categories, false);
            if (main == null) return;
            o.category = main.id;
            o.action = main.action;
            for (String c : categories) {
                Category category = s.category(c);
                // A strike is given when any flagged category strikes and acts, even if it is not
                // the main one.
                if (category != null && category.strike && category.action != io.github.zalmevia.darikchatmanager.config.Action.NOTHING) o.strike = true;
            }
            for (Match m : o.matches) {
                // Only matches of flagged categories are masked, or all matches when the AI named
                // no category.
                if (categories.contains(m.category()) || result.categories.isEmpty()) {
                    spans.add(new int[]{m.start, m.end});
                }
            }
            String lower = o.message.toLowerCase(java.util.Locale.ROOT);
            for (String term : result.terms) {
                String t = term.toLowerCase(java.util.Locale.ROOT).trim();
                // Empty terms, terms over 60 characters, and terms nearly as long as the message
                // are skipped. In a 10-character message, a 9-character term is ignored, so the AI
                // cannot mask the whole text.
                if (t.isEmpty() || t.length() > 60) continue;
                if (t.length() >= o.message.length() - 1) continue;
                // Only the first occurrence of each term is located.
                int index = lower.indexOf(t);
                boolean known = false;
                for (Match m : o.matches) {
                    if (index >= 0 && index < m.end && index + t.length() > m.start) {
                        known = true;
                        break;
                    }
                }
                if (index >= 0) spans.add(new int[]{index, index + t.length()});
                // A single-word term that overlaps no local match is suggested as a new word for
                // the main category.
                if (!known && !t.contains(" ") && index >= 0) {
                    suggestions.count(Suggestions.Type.ADD, t, main.id, o.original);
                }
            }
        } else {
            // A result that was not answered counts as unavailable; a null result means the AI was
            // never asked.
            if (result != null) stats.add("ai_unavailable");
            // Without an AI answer, only matches of the WORDS tier are enforced.
            java.util.Map<String, List<Match>> strong = new java.util.LinkedHashMap<>();
            for (Match m : o.matches) {
                if (m.tier == WordEntry.Tier.WORDS) strong.computeIfAbsent(m.category(), k -> new ArrayList<>()).add(m);
            }
            if (strong.isEmpty()) return;
            boolean aiWasAsked = result != null;
            Category main = null;
            Action action = Action.NOTHING;
            for (String c : strong.keySet()) {
                Category category = s.category(c);
                if (category == null) continue;
                // A category that relies on the AI falls back to its withoutAi action. The highest
                // Action ordinal across the categories wins.
                Action a = category.askAi ? category.withoutAi : category.action;
                if (main == null || a.ordinal() > action.ordinal()) { main = category; action = a; }
                // A strike needs a censor or block action, from a category that either does not
                // ask the AI or is allowed to strike without it.
                boolean deliberate = !category.askAi || s.strikeWithoutAi;
                if (category.strike && deliberate
                        && (a == Action.CENSOR || a == Action.BLOCK)) o.strike = true;
                for (Match m : strong.get(c)) spans.add(new int[]{m.start, m.end});
            }
            if (main == null) return;
            o.category = main.id;
            o.action = action;
            if (aiWasAsked) {
                o.detail = plugin.messages().raw("alert.without_ai", "reason", result.reason);
            }
        }
        if (o.action == io.github.zalmevia.darikchatmanager.config.Action.CENSOR) {
            // A censor with nothing to mask becomes a block.
            if (spans.isEmpty()) {
                o.action = io.github.zalmevia.darikchatmanager.config.Action.BLOCK;
            } else {
                o.spans = spans;
                o.message = Censor.apply(o.message, spans, s.censorStyle, s.censorText);
            }
        }
        if (o.action == io.github.zalmevia.darikchatmanager.config.Action.BLOCK) o.reason = "player.blocked_words";
    }

    /** Applies watch mode and lets an add-on stop the action. */
    private Outcome finish(Player player, Outcome o, Settings s) {
        // Watch mode keeps the detection for alerts but restores the original text and drops the
        // strike.
        if (o.action == io.github.zalmevia.darikchatmanager.config.Action.NOTHING) return o;
        if (s.watch) {
            o.watchOnly = true;
            o.strike = false;
            o.message = o.original;
        }
        io.github.zalmevia.darikchatmanager.api.ChatModerationEvent event =
                new io.github.zalmevia.darikchatmanager.api.ChatModerationEvent(
                        !org.bukkit.Bukkit.isPrimaryThread(), player, o);
        org.bukkit.Bukkit.getPluginManager().callEvent(event);
        // A cancelled event yields a fresh Outcome that lets the original text through.
        if (event.isCancelled()) {
            Outcome allowed = new Outcome(o.source, o.original);
            allowed.message = o.original;
            return allowed;
        }
        return o;
    }

    /** Whether the category asks the AI before acting. */
    private static boolean askAi(Settings s, String category) {
        Category c = s.category(category);
        return c != null && c.askAi;
    }

    /** Chooses the enabled category with the strongest action. */
    private static Category strongest(Settings s, Set<String> categories, boolean withoutAi) {
        Category best = null;
        for (String id : categories) {
            Category c = s.category(id);
            if (c == null || !c.enabled) continue;
            Action a = withoutAi ? c.withoutAi : c.action;
            // On equal actions the earlier category, in set iteration order, is kept.
            if (best == null || a.ordinal() > (withoutAi ? best.withoutAi : best.action).ordinal()) best = c;
        }
        return best;
    }

    private io.github.zalmevia.darikchatmanager.ai.AIRequest request(
            Player player, String message, List<Match> matches, AISettings ai) {
        java.util.Map<String, String> found = new java.util.LinkedHashMap<>();
        // Sends at most 8 distinct found words, each with the category of its first match.
        for (Match m : matches) if (found.size() < 8) found.putIfAbsent(m.found, m.category());
        return new io.github.zalmevia.darikchatmanager.ai.AIRequest(message, found,
                plugin.spam().previous(player.getUniqueId(), ai.previousMessages));
    }

    private static io.github.zalmevia.darikchatmanager.ai.AIResult waitFor(
            java.util.concurrent.CompletableFuture<io.github.zalmevia.darikchatmanager.ai.AIResult> f, long millis) {
        try {
            // Allows 150 ms of slack. A timeout, interruption or failure all become an unavailable
            // "too slow" answer.
            return f.get(millis + 150, java.util.concurrent.TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            return io.github.zalmevia.darikchatmanager.ai.AIResult.unavailable("too slow");
        }
    }

    private static int letters(String text) {
        int n = 0;
        // Checks UTF-16 units one at a time, so a letter stored as a surrogate pair is not
        // counted.
        for (int i = 0; i < text.length(); i++) if (Character.isLetter(text.charAt(i))) n++;
        return n;
    }

    /** Checks a text for the rule tester without recording stats or suggestions. */
    public Outcome test(String text, boolean useAi) {
        Settings s = plugin.settings();
        Outcome o = new Outcome(Source.CHAT, text);
        List<String> ads = s.adsEnabled ? Advertising.find(text, s.adsAllowed) : List.of();
        if (!ads.isEmpty()) {
            o.category = "advertising";
            o.action = s.adsAction;
            o.detail = String.join(", ", ads);
            return o;
        }
        o.matches = plugin.words().find(Normalizer.normalize(text), s::isEnabled);
        if (useAi && plugin.ai().usable() && (!o.matches.isEmpty() || plugin.aiSettings().checkEveryMessage)) {
            java.util.Map<String, String> found = new java.util.LinkedHashMap<>();
            for (Match m : o.matches) found.putIfAbsent(m.found, m.category());
            o.ai = plugin.ai().test(new io.github.zalmevia.darikchatmanager.ai.AIRequest(text, found, List.of()), null);
        }
        decide(o, s, false);
        return o;
    }
}
