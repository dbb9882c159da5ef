/*
 * Turns ai.yml into an AISettings object. Top-level and advanced keys that the file lacks are
 * added as defaults from the bundled copy. Each provider section becomes a Provider, and time
 * values are converted from seconds or minutes to milliseconds and clamped. Faults go into the
 * caller's problem list: an unknown type, an extra_json that is not a JSON object, and a custom
 * provider lacking body or answer_path are errors, while an order entry with no matching provider
 * is only a warning. parse returns null when that list holds any error. readyProviders then walks
 * order to pick the providers that Provider.ready accepts, and usable builds on it.
 */
package io.github.zalmevia.darikchatmanager.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.github.zalmevia.darikchatmanager.util.Json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/** Reads and validates ai.yml. */
public final class AISettings {

    public static final String FILE = "ai.yml";

    /** ${ENV_NAME} inside urls, keys, models and headers, resolved at load time. */
    private static final Pattern ENV = Pattern.compile("\\$\\{([A-Za-z0-9_]+)}");

    public static final List<String> TYPES =
            List.of("openai", "gemini", "anthropic", "ollama", "openai_moderation", "custom");

    // --- basic ---
    public boolean enabled = true;
    /**
     * Lowercased provider names, filled by parse and walked in this order by readyProviders.
     */
    public List<String> order = new ArrayList<>();
    public boolean waitForAnswer = true;
    /**
     * Milliseconds; the file gives max_wait in seconds and parse keeps this at 200 or more.
     */
    public long maxWaitMillis = 3000;
    public boolean strict;
    public boolean checkEveryMessage;

    /**
     * Keyed by the lowercased section name, in file order; holds only sections that passed parse's
     * type and custom checks.
     */
    public Map<String, Provider> providers = new LinkedHashMap<>();

    // --- advanced ---
    public long timeoutMillis = 8000;
    public int maxParallel = 6;
    /**
     * Milliseconds here, while the file holds cache_minutes; 30 minutes is 1,800,000.
     */
    public long cacheMillis = 30 * 60_000L;
    public int previousMessages = 2;
    public int errorsBeforePause = 3;
    public long pauseMillis = 2 * 60_000L;
    public boolean jsonMode = true;
    public String prompt = "";
    public String normalRules = "";
    public String strictRules = "";
    public Map<String, String> descriptions = new LinkedHashMap<>();

    public static final class Provider {
        public String name;
        public String type;
        public boolean enabled = true;
        public String url;
        public String key;
        public String model;
        public int perMinute;
        public int perDay;
        public double threshold = 0.5;
        public String body;
        public String answerPath;
        public JsonObject extra;
        public Map<String, String> headers = new LinkedHashMap<>();

        /** True when it can be used and has everything it needs. */
        public boolean ready() {
            if (!enabled) return false;
            if (url == null || url.isEmpty() || url.contains("ACCOUNT_ID")) return false;
            boolean local = type.equals("ollama")
                    || url.startsWith("http://localhost") || url.startsWith("http://127.0.0.1");
            if (local || type.equals("custom")) return true;
            return key != null && !key.isEmpty();
        }
    }

    /** Reads "ai.yml", or null when unusable. */
    public static AISettings load(List<ConfigProblem> problems) {
        // A null from YamlFiles.read ends the load with null before any parsing.
        YamlConfiguration yaml = YamlFiles.read(FILE, problems);
        if (yaml == null) return null;
        return parse(yaml, problems);
    }

    /** Settings built from the bundled defaults only. */
    public static AISettings defaults() {
        // Problems in the bundled file go to a throwaway list, but an error among them still makes
        // parse return null.
        return parse(YamlFiles.defaults(FILE), new ArrayList<>());
    }

    static AISettings parse(YamlConfiguration yaml, List<ConfigProblem> problems) {
        YamlConfiguration defaults = YamlFiles.defaults(FILE);
        // keys the file does not have fall back to the bundled defaults
        for (String key : new String[]{"enabled", "order", "wait_for_answer", "max_wait", "strict", "check_every_message"}) {
            if (defaults.contains(key)) yaml.addDefault(key, defaults.get(key));
        }
        if (defaults.isConfigurationSection("advanced")) {
            // getKeys(true) also lists nested paths; sections are skipped so only leaf values
            // become defaults, e.g. advanced.timeout and not advanced itself.
            for (String key : defaults.getConfigurationSection("advanced").getKeys(true)) {
                if (!defaults.isConfigurationSection("advanced." + key)) {
                    yaml.addDefault("advanced." + key, defaults.get("advanced." + key));
                }
            }
        }
        AISettings s = new AISettings();
        s.enabled = yaml.getBoolean("enabled", true);
        // Lowercased so order entries match provider names, which are lowercased the same way
        // below.
        for (String name : YamlFiles.stringList(yaml.get("order"))) s.order.add(name.toLowerCase(Locale.ROOT));
        s.waitForAnswer = yaml.getBoolean("wait_for_answer", true);
        // Seconds to milliseconds with a 200 ms floor: 2.5 gives 2500, while 0.1 gives 100 and is
        // raised to 200.
        s.maxWaitMillis = Math.max(200, Math.round(yaml.getDouble("max_wait", 3.0) * 1000));
        s.strict = yaml.getBoolean("strict", false);
        s.checkEveryMessage = yaml.getBoolean("check_every_message", false);

        ConfigurationSection providers = yaml.getConfigurationSection("providers");
        if (providers != null) {
            for (String name : providers.getKeys(false)) {
                ConfigurationSection section = providers.getConfigurationSection(name);
                // Entries under providers that are not sections are skipped without a problem.
                if (section == null) continue;
                Provider p = new Provider();
                p.name = name.toLowerCase(Locale.ROOT);
                // Defaults to openai; " OpenAI " becomes "openai" before the TYPES check.
                p.type = section.getString("type", "openai").trim().toLowerCase(Locale.ROOT);
                if (!TYPES.contains(p.type)) {
                    problems.add(new ConfigProblem(FILE, true,
                            YamlFiles.findLine(FILE, "type", p.type),
                            "bad_choice", "providers." + name + ".type", p.type, String.join(", ", TYPES)));
                    // A bad type is an error, and the provider is left out of providers.
                    continue;
                }
                p.enabled = section.getBoolean("enabled", true);
                p.url = trimSlash(env(section.getString("url", "")));
                p.key = env(section.getString("key", ""));
                p.model = env(section.getString("model", ""));
                // Negative limits are raised to 0.
                p.perMinute = Math.max(0, section.getInt("per_minute", 0));
                p.perDay = Math.max(0, section.getInt("per_day", 0));
                p.threshold = section.getDouble("threshold", 0.5);
                p.body = section.getString("body", "");
                p.answerPath = section.getString("answer_path", "");
                String extra = section.getString("extra_json", "").trim();
                if (!extra.isEmpty()) {
                    try {
                        JsonElement parsed = Json.parse(extra);
                        // A JSON array or plain value goes to the same catch as a parse failure;
                        // the provider is still added with extra left null, but the error makes
                        // parse return null.
                        if (!parsed.isJsonObject()) throw new IllegalArgumentException();
                        p.extra = parsed.getAsJsonObject();
                    } catch (Exception ex) {
                        problems.add(new ConfigProblem(FILE, true,
                                YamlFiles.findLine(FILE, "extra_json", extra),
                                "bad_json", "providers." + name + ".extra_json"));
                    }
                }
                ConfigurationSection headers = section.getConfigurationSection("headers");
                if (headers != null) {
                    for (String header : headers.getKeys(false)) {
                        // Header names are kept as written; only the values get placeholder
                        // substitution.
                        p.headers.put(header, env(headers.getString(header, "")));
                    }
                }
                // A custom provider with an empty body or answer_path is reported and left out.
                if (p.type.equals("custom") && (p.body.isEmpty() || p.answerPath.isEmpty())) {
                    problems.add(new ConfigProblem(FILE, true,
                            YamlFiles.findLine(FILE, name, null), "custom_needs", name));
                    continue;
                }
                // Two sections whose names differ only in case share one key, so the later one
                // replaces the earlier.
                s.providers.put(p.name, p);
            }
        }
        // These are warnings and do not make parse return null; a provider dropped above also
        // shows up here if order names it.
        for (String name : s.order) {
            if (!s.providers.containsKey(name)) {
                problems.add(new ConfigProblem(FILE, false,
                        YamlFiles.findLine(FILE, "order", name), "unknown_provider", name));
            }
        }

        // Seconds to milliseconds with a 1000 ms floor, so 0.5 becomes 1000.
        s.timeoutMillis = Math.max(1000, Math.round(yaml.getDouble("advanced.timeout", 8.0) * 1000));
        s.maxParallel = Math.max(1, yaml.getInt("advanced.max_parallel", 6));
        s.cacheMillis = Math.max(0, yaml.getLong("advanced.cache_minutes", 30)) * 60_000L;
        // Clamped to 0..10, e.g. 15 gives 10 and -1 gives 0.
        s.previousMessages = Math.max(0, Math.min(10, yaml.getInt("advanced.previous_messages", 2)));
        // At least 1, so a zero or negative setting is never kept.
        s.errorsBeforePause = Math.max(1, yaml.getInt("advanced.errors_before_pause", 3));
        s.pauseMillis = Math.max(0, yaml.getLong("advanced.pause_minutes", 2)) * 60_000L;
        s.jsonMode = yaml.getBoolean("advanced.json_mode", true);
        s.prompt = yaml.getString("advanced.prompt", "");
        s.normalRules = yaml.getString("advanced.normal_rules", "");
        s.strictRules = yaml.getString("advanced.strict_rules", "");
        // Categories come from the file when it has the section, otherwise all come from the
        // bundled defaults; ids are lowercased either way.
        ConfigurationSection descriptions = yaml.getConfigurationSection("advanced.categories");
        if (descriptions == null) descriptions = defaults.getConfigurationSection("advanced.categories");
        if (descriptions != null) {
            for (String id : descriptions.getKeys(false)) {
                s.descriptions.put(id.toLowerCase(Locale.ROOT), descriptions.getString(id, ""));
            }
        }

        // A blank prompt, including one made only of spaces, is replaced by the bundled prompt.
        if (s.prompt.trim().isEmpty()) {
            s.prompt = defaults.getString("advanced.prompt", "");
        }
        // hasErrors scans the whole list, so errors added before this call also cause null.
        return ConfigProblem.hasErrors(problems) ? null : s;
    }

    /** The providers that can actually be used, in priority order. */
    public List<Provider> readyProviders() {
        // Names in order without a provider are skipped, and a provider that order does not name
        // is never returned.
        List<Provider> list = new ArrayList<>();
        for (String name : order) {
            Provider p = providers.get(name);
            if (p != null && p.ready()) list.add(p);
        }
        return list;
    }

    /** True when enabled and at least one provider is ready. */
    public boolean usable() {
        return enabled && !readyProviders().isEmpty();
    }

    static String env(String value) {
        if (value == null) return "";
        // Each ${NAME} becomes that environment variable's value, or nothing when it is unset, and
        // quoteReplacement keeps any $ or backslash in the value literal; e.g. "Bearer ${API_KEY}"
        // with API_KEY unset gives "Bearer ", which the final trim turns into "Bearer".
        Matcher matcher = ENV.matcher(value.trim());
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String env = System.getenv(matcher.group(1));
            matcher.appendReplacement(out, Matcher.quoteReplacement(env == null ? "" : env));
        }
        matcher.appendTail(out);
        return out.toString().trim();
    }

    private static String trimSlash(String url) {
        String u = url.trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }
}
