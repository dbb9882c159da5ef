/*
 * Registers anonymous usage charts with the bundled bStats Metrics client: language, watch or
 * normal mode, the first ready AI provider and its model, enabled filters, word lists, and a count
 * of moderated messages. Each chart is given a callback, which Metrics invokes when it builds a
 * report, so the values come from the settings current at that moment. The only state kept is
 * lastModerated, which turns the cumulative stats total into a count per report. Any error during
 * setup is swallowed in start().
 */
package io.github.zalmevia.darikchatmanager.hook;

import io.github.zalmevia.darikchatmanager.DarikChatManager;
import io.github.zalmevia.darikchatmanager.config.AISettings;
import io.github.zalmevia.darikchatmanager.config.Settings;
import io.github.zalmevia.darikchatmanager.data.Stats;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.AdvancedPie;
import org.bstats.charts.DrilldownPie;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Anonymous usage statistics. Failing to send them is never interesting. */
public final class BStatsMetrics {

    public static final int PLUGIN_ID = 24598;

    private final DarikChatManager plugin;
    /**
     * Total of censored, blocked and notified counts at the previous report. The constructor seeds
     * it, so the first report does not include everything counted before startup.
     */
    private long lastModerated;

    private BStatsMetrics(DarikChatManager plugin) {
        this.plugin = plugin;
        this.lastModerated = moderatedTotal();
    }

    public static void start(DarikChatManager plugin) {
        // Catches Throwable rather than Exception, so even an error from the metrics library
        // leaves the plugin running.
        try {
            BStatsMetrics charts = new BStatsMetrics(plugin);
            Metrics metrics = new Metrics(plugin, PLUGIN_ID);

            // The lambdas call plugin.settings() on every report, so a settings reload shows up in
            // later reports.
            metrics.addCustomChart(new SimplePie("language", () -> plugin.settings().language));
            metrics.addCustomChart(new SimplePie("mode",
                    () -> plugin.settings().watch ? "watch" : "normal"));
            metrics.addCustomChart(new SimplePie("ai_provider", charts::aiProvider));
            metrics.addCustomChart(new DrilldownPie("ai_model", charts::aiModel));
            metrics.addCustomChart(new AdvancedPie("filters", charts::filters));
            metrics.addCustomChart(new AdvancedPie("word_lists", charts::wordLists));
            metrics.addCustomChart(new SingleLineChart("moderated_messages",
                    charts::moderatedSinceLastReport));
        } catch (Throwable ignored) {
            // Statistics are not worth anything breaking over.
        }
    }

    // ── AI ──────────────────────────────────────────────────────────────────

    private String aiProvider() {
        AISettings.Provider provider = firstProvider();
        // Only the first ready provider is reported; any other ready providers are ignored.
        return provider == null ? "none" : service(provider);
    }

    private Map<String, Map<String, Integer>> aiModel() {
        Map<String, Map<String, Integer>> out = new LinkedHashMap<>();
        AISettings.Provider provider = firstProvider();
        // With AI off or no ready provider, an empty map is returned.
        if (provider == null) return out;
        String service = service(provider);
        // Azure and custom deployment names are not reported.
        String model = provider.model == null || provider.model.isBlank()
                ? "default" : provider.model.trim();
        if (service.equals("Azure OpenAI") || service.equals("Custom")) model = "deployment";
        // One level of service to model with count 1. For example, a groq.com endpoint with model
        // " llama3 " gives {"Groq": {"llama3": 1}}, and a blank model gives "default".
        out.put(service, Map.of(model, 1));
        return out;
    }

    private AISettings.Provider firstProvider() {
        AISettings ai = plugin.aiSettings();
        // Missing AI settings and disabled AI both count as no provider.
        if (ai == null || !ai.enabled) return null;
        List<AISettings.Provider> ready = ai.readyProviders();
        return ready.isEmpty() ? null : ready.get(0);
    }

    /** One entry per feature switched on. */
    private Map<String, Integer> filters() {
        Settings s = plugin.settings();
        Map<String, Integer> out = new LinkedHashMap<>();
        // put adds only enabled features, so a disabled feature is absent from the map rather than
        // present as 0.
        put(out, "Chat", s.checkChat);
        put(out, "Commands", s.checkCommands);
        put(out, "Signs", s.checkSigns);
        put(out, "Books", s.checkBooks);
        put(out, "Anvil", s.checkAnvil);
        put(out, "Spam", s.spamEnabled);
        put(out, "Advertising", s.adsEnabled);
        // Null-checked because aiSettings() may return null, which firstProvider also allows for.
        put(out, "AI", plugin.aiSettings() != null && plugin.aiSettings().usable());
        put(out, "Discord", s.discordWebhook != null && !s.discordWebhook.isBlank());
        return out;
    }

    private Map<String, Integer> wordLists() {
        Map<String, Integer> out = new LinkedHashMap<>();
        // Keys are lowercased, so lists whose names differ only by case collapse into one entry.
        for (String list : plugin.settings().wordLists) out.put(list.toLowerCase(Locale.ROOT), 1);
        return out;
    }

    /** Messages acted on since the last report — a counter with no user attached. */
    private synchronized int moderatedSinceLastReport() {
        long now = moderatedTotal();
        // Clamped at zero so a stats total that dropped yields 0, not a negative. For example,
        // last 120 and now 30 report 0, and lastModerated becomes 30.
        long diff = Math.max(0, now - lastModerated);
        lastModerated = now;
        // The long delta is narrowed to int, capped at Integer.MAX_VALUE.
        return (int) Math.min(Integer.MAX_VALUE, diff);
    }

    private long moderatedTotal() {
        Stats stats = plugin.data().stats();
        return stats.total("censored") + stats.total("blocked") + stats.total("notified");
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    private static void put(Map<String, Integer> map, String key, boolean on) {
        if (on) map.put(key, 1);
    }

    /** The actual hosting service, derived from the endpoint rather than the protocol. */
    static String service(AISettings.Provider provider) {
        // A null type becomes "" so the equals checks and the switch below never throw.
        String type = provider.type == null ? "" : provider.type.toLowerCase(Locale.ROOT);
        String host = host(provider.url);

        // Type checks come first, so an ollama or openai_moderation provider is named by its type
        // whatever its host.
        if (type.equals("ollama")) return "Ollama";
        if (type.equals("openai_moderation")) return "OpenAI Moderation";
        if (host.endsWith("groq.com")) return "Groq";
        if (host.endsWith("googleapis.com")) return "Gemini";
        if (host.endsWith("openrouter.ai")) return "OpenRouter";
        if (host.endsWith("cloudflare.com")) return "Cloudflare";
        // Must stay above the openai.com check, because an openai.azure.com host also ends with
        // "openai.com".
        if (host.endsWith("openai.azure.com")) return "Azure OpenAI";
        if (host.endsWith("openai.com")) return "OpenAI";
        if (host.endsWith("anthropic.com")) return "Anthropic";
        if (host.endsWith("mistral.ai")) return "Mistral";
        if (host.endsWith("deepseek.com")) return "DeepSeek";
        // Needs an exact match or a dot before the suffix: "api.x.ai" matches, but a host such as
        // "foox.ai" does not.
        if (host.equals("x.ai") || host.endsWith(".x.ai")) return "xAI";
        if (host.endsWith("together.xyz")) return "Together";
        if (host.endsWith("cerebras.ai")) return "Cerebras";
        if (host.endsWith("huggingface.co")) return "Hugging Face";
        // Plain string prefixes on the host name, so only literal loopback, 192.168.* and 10.*
        // addresses count as Local.
        if (host.equals("localhost") || host.startsWith("127.") || host.startsWith("192.168.")
                || host.startsWith("10.")) return "Local";

        // An unknown host is whatever protocol it speaks.
        return switch (type) {
            case "gemini" -> "Gemini";
            case "anthropic" -> "Anthropic";
            case "custom" -> "Custom";
            default -> "Other";
        };
    }

    private static String host(String url) {
        try {
            // A null url becomes "". A URL with no scheme, such as "api.groq.com/v1", has a null
            // host and also gives "". A malformed URL throws IllegalArgumentException, which is
            // caught below.
            String host = URI.create(url == null ? "" : url.trim()).getHost();
            return host == null ? "" : host.toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
