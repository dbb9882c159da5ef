/*
 * Checks the stores the plugin is published on for a newer version. start() asks each configured
 * source once, off the main thread, and keeps the highest version any of them names. When it is
 * newer than the running version it is logged, remembered for outdated() and notify(Player), and
 * with auto_update the jar is saved into the server's update folder under the running jar's name,
 * so the server swaps it in on its next start. A source that fails is skipped; only when all of
 * them fail is a warning logged. The stores' base URLs can be replaced by the system properties
 * dcm.update.modrinth, dcm.update.hangar and dcm.update.spigot.
 */
package io.github.zalmevia.darikchatmanager.updater;

import io.github.zalmevia.darikchatmanager.util.Tasks;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Looks for a newer version on Modrinth, Hangar and Spigot, tells staff about it
 * and, when allowed, downloads it for the next restart.
 */
public final class DarikUpdater
{
    // ---- types -------------------------------------------------------------

    /** Where the plugin is published: the Modrinth and Hangar slugs and the Spigot resource id. */
    public static final class Projects
    {
        final String modrinth;
        final String hangar;
        final int spigotResource;

        public Projects(String modrinth, String hangar, int spigotResource)
        {
            this.modrinth = modrinth;
            this.hangar = hangar;
            this.spigotResource = spigotResource;
        }
    }

    /** The stores that can be asked. */
    public enum Source
    {
        MODRINTH, HANGAR, SPIGOT;

        /** The store for a config.yml name, ignoring case and spaces; null when unknown. */
        public static Source parse(String name)
        {
            if (name == null) return null;
            for (Source source : values()) {
                if (source.name().equalsIgnoreCase(name.trim())) return source;
            }
            return null;
        }

        String id()
        {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** The updates section of config.yml. */
    public static final class Settings
    {
        final boolean autoUpdate;
        final List<Source> sources;

        private Settings(boolean autoUpdate, List<Source> sources)
        {
            this.autoUpdate = autoUpdate;
            this.sources = sources;
        }

        /** Unknown source names are left out; Settings has already reported them. */
        public static Settings of(boolean autoUpdate, List<String> sources)
        {
            var list = new ArrayList<Source>();
            for (String name : sources) {
                Source source = Source.parse(name);
                if (source != null && !list.contains(source)) list.add(source);
            }
            return new Settings(autoUpdate, Collections.unmodifiableList(list));
        }
    }

    /** Sends one message key with its name and value pairs. */
    @FunctionalInterface
    public interface Sender
    {
        void send(CommandSender to, String key, Object... pairs);
    }

    /** One store's answer: its latest version and, when the store offers one, the jar's URL. */
    private static final class Found
    {
        final Source source;
        final String version;
        final String url;

        Found(Source source, String version, String url)
        {
            this.source = source;
            this.version = version;
            this.url = url;
        }
    }

    // ---- state -------------------------------------------------------------

    private static final Pattern NUMBERS = Pattern.compile("\\d+(\\.\\d+)*");

    private final Plugin plugin;
    private final File pluginJar;
    private final String version;
    private final Projects projects;
    private final Sender sender;
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private volatile Settings settings;
    /** Set by stop(); a check still running drops its result. */
    private volatile boolean stopped;
    /** The newer version found, or null while the plugin is up to date or unchecked. */
    private volatile Found latest;
    private volatile boolean downloaded;

    public DarikUpdater(Plugin plugin, File pluginJar, String version, Projects projects,
                        Settings settings, Sender sender)
    {
        this.plugin = plugin;
        this.pluginJar = pluginJar;
        this.version = version;
        this.projects = projects;
        this.settings = settings;
        this.sender = sender;
    }

    // ---- life cycle --------------------------------------------------------

    /** Runs one check off the main thread. */
    public void start()
    {
        stopped = false;
        Tasks.async(this::check);
    }

    public void stop()
    {
        stopped = true;
    }

    /** Takes new settings; they apply from the next check. */
    public void configure(Settings settings)
    {
        this.settings = settings;
    }

    /** Whether a newer version than the running one was found. */
    public boolean outdated()
    {
        return latest != null;
    }

    /** Tells a player about the newer version, and whether it is already downloaded. */
    public void notify(Player player)
    {
        Found found = latest;
        if (found == null) return;
        sender.send(player, downloaded ? "update.downloaded" : "update.available",
                "version", found.version, "current", version, "source", found.source.id());
    }

    // ---- checking ----------------------------------------------------------

    private void check()
    {
        Settings current = settings;
        Found best = null;
        String failure = null;
        for (Source source : current.sources) {
            if (stopped) return;
            try {
                Found found = ask(source);
                if (found == null) continue;
                int order = best == null ? 1 : compare(found.version, best.version);
                // On a tie the answer that comes with a jar wins, so Spigot (no jar) does not
                // hide a download from a later store.
                if (order > 0 || (order == 0 && best.url == null && found.url != null)) best = found;
            } catch (IOException | RuntimeException e) {
                failure = source.id() + ": " + reason(e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        if (best == null) {
            if (failure != null) plugin.getLogger().warning("Could not check for updates (" + failure + ")");
            return;
        }
        // The same or an older version logs nothing.
        if (stopped || compare(best.version, version) <= 0) return;

        latest = best;
        plugin.getLogger().info("Version " + best.version + " is available on " + best.source.id()
                + " (running " + version + ").");
        if (!current.autoUpdate) return;
        if (best.url == null) {
            plugin.getLogger().info(best.source.id() + " offers no direct download: update by hand.");
            return;
        }
        try {
            File target = download(best.url);
            downloaded = true;
            plugin.getLogger().info("Downloaded " + best.version + " to " + target.getPath()
                    + "; it is installed on the next restart.");
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().warning("Could not download " + best.version + ": " + reason(e));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** One store's latest version, or null when the plugin has no project there. */
    private Found ask(Source source) throws IOException, InterruptedException
    {
        switch (source) {
            case MODRINTH: {
                if (blank(projects.modrinth)) return null;
                // A list of versions, newest first; each has version_number and files with urls.
                var versions = JsonParser.parseString(get(base("modrinth", "https://api.modrinth.com")
                        + "/v2/project/" + encode(projects.modrinth) + "/version?include_changelog=false"))
                        .getAsJsonArray();
                for (JsonElement element : versions) {
                    JsonObject entry = element.getAsJsonObject();
                    if (entry.has("version_type") && !"release".equals(string(entry, "version_type"))) continue;
                    String url = null;
                    for (JsonElement file : entry.getAsJsonArray("files")) {
                        JsonObject f = file.getAsJsonObject();
                        if (url == null || (f.has("primary") && f.get("primary").getAsBoolean())) url = string(f, "url");
                    }
                    return new Found(source, string(entry, "version_number"), url);
                }
                return null;
            }
            case HANGAR: {
                if (blank(projects.hangar)) return null;
                // {"result": [{"name": "1.2.0", "downloads": {"PAPER": {"downloadUrl": ...}}}]}
                var result = JsonParser.parseString(get(base("hangar", "https://hangar.papermc.io")
                        + "/api/v1/projects/" + encode(projects.hangar) + "/versions?limit=1&offset=0"))
                        .getAsJsonObject().getAsJsonArray("result");
                if (result.isEmpty()) return null;
                JsonObject entry = result.get(0).getAsJsonObject();
                String url = null;
                if (entry.has("downloads")) {
                    for (var download : entry.getAsJsonObject("downloads").entrySet()) {
                        String link = string(download.getValue().getAsJsonObject(), "downloadUrl");
                        if (link != null && (url == null || download.getKey().equals("PAPER"))) url = link;
                    }
                }
                return new Found(source, string(entry, "name"), url);
            }
            default: {
                if (projects.spigotResource <= 0) return null;
                // Plain text holding only the version; Spigot offers no direct download.
                String text = get(base("spigot", "https://api.spigotmc.org")
                        + "/legacy/update.php?resource=" + projects.spigotResource).trim();
                return text.isEmpty() ? null : new Found(source, text, null);
            }
        }
    }

    /** Saves the jar into the update folder under the running jar's name. */
    private File download(String url) throws IOException, InterruptedException
    {
        File folder = Bukkit.getUpdateFolderFile();
        Files.createDirectories(folder.toPath());
        File target = new File(folder, pluginJar.getName());
        Path part = new File(folder, pluginJar.getName() + ".part").toPath();
        var response = client.send(request(url).timeout(Duration.ofMinutes(2)).build(),
                HttpResponse.BodyHandlers.ofFile(part));
        if (response.statusCode() != 200) {
            Files.deleteIfExists(part);
            throw new IOException("HTTP " + response.statusCode());
        }
        // Moved in only when complete, so the server never installs half a jar.
        Files.move(part, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    // ---- helpers -----------------------------------------------------------

    /**
     * Compares the leading dotted numbers of two versions; anything after them ("-SNAPSHOT",
     * "+build.5") is ignored and missing parts count as 0, so "v1.2" equals "1.2.0-beta".
     */
    static int compare(String a, String b)
    {
        long[] x = numbers(a);
        long[] y = numbers(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int order = Long.compare(i < x.length ? x[i] : 0, i < y.length ? y[i] : 0);
            if (order != 0) return order;
        }
        return 0;
    }

    private static long[] numbers(String version)
    {
        Matcher matcher = NUMBERS.matcher(version == null ? "" : version);
        if (!matcher.find()) return new long[0];
        String[] parts = matcher.group().split("\\.");
        long[] out = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Absurdly long numbers are capped instead of failing the check.
            out[i] = parts[i].length() > 18 ? Long.MAX_VALUE : Long.parseLong(parts[i]);
        }
        return out;
    }

    private String get(String url) throws IOException, InterruptedException
    {
        var response = client.send(request(url).timeout(Duration.ofSeconds(10)).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (response.statusCode() != 200) throw new IOException("HTTP " + response.statusCode());
        return response.body();
    }

    private HttpRequest.Builder request(String url)
    {
        // The stores ask for a user agent that names the caller.
        return HttpRequest.newBuilder(URI.create(url))
                .header("User-Agent", plugin.getName() + "/" + version + " (Minecraft server plugin)");
    }

    /** A store's base URL, replaced by -Ddcm.update.&lt;store&gt; when set. */
    private static String base(String store, String fallback)
    {
        String url = System.getProperty("dcm.update." + store, fallback);
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** A failure's message, or its type when it has none (a refused connection has none). */
    private static String reason(Exception e)
    {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    private static String string(JsonObject object, String key)
    {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String encode(String text)
    {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static boolean blank(String text)
    {
        return text == null || text.isBlank();
    }
}
