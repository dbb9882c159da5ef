/*
 * Starts and stops the plugin and holds its shared services. onEnable sets the static instance and
 * creates the storage, AI, moderation and filter services. It then runs reload() once and fills in
 * defaults for any configuration that failed to load. After that it restores saved AI usage and
 * registers the listeners, the command, a repeating async save, the optional hooks and the
 * updater. reload() builds new settings, AI settings, messages and word index together, and swaps
 * them in only when no problem is an error. onDisable saves usage and stats before it shuts the
 * task scheduler.
 */
package io.github.zalmevia.darikchatmanager;

import io.github.zalmevia.darikchatmanager.ai.AIService;
import io.github.zalmevia.darikchatmanager.command.Commands;
import io.github.zalmevia.darikchatmanager.config.ConfigProblem;
import io.github.zalmevia.darikchatmanager.config.Messages;
import io.github.zalmevia.darikchatmanager.config.Settings;
import io.github.zalmevia.darikchatmanager.config.YamlFiles;
import io.github.zalmevia.darikchatmanager.data.DataStore;
import io.github.zalmevia.darikchatmanager.filter.ChatFilter;
import io.github.zalmevia.darikchatmanager.filter.ChatState;
import io.github.zalmevia.darikchatmanager.filter.SpamGuard;
import io.github.zalmevia.darikchatmanager.listener.ChatListener;
import io.github.zalmevia.darikchatmanager.listener.CommandListener;
import io.github.zalmevia.darikchatmanager.listener.ItemListener;
import io.github.zalmevia.darikchatmanager.listener.PlayerListener;
import io.github.zalmevia.darikchatmanager.menu.MenuListener;
import io.github.zalmevia.darikchatmanager.moderation.ChatLog;
import io.github.zalmevia.darikchatmanager.moderation.Moderation;
import io.github.zalmevia.darikchatmanager.moderation.Notifier;
import io.github.zalmevia.darikchatmanager.updater.DarikUpdater;
import io.github.zalmevia.darikchatmanager.util.Tasks;
import io.github.zalmevia.darikchatmanager.util.Text;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point: wires the services, loads and reloads the configuration,
 * and exposes the accessors plus the static instance holder.
 */
public final class DarikChatManager extends JavaPlugin
{
    // ---- update sources ----------------------------------------------------
    /** Spigot resource id used by the updater. */
    public static final int SPIGOT_RESOURCE = 122326;

    /** Self-update sources handed to the updater. */
    public static final DarikUpdater.Projects STORES =
            new DarikUpdater.Projects("darik-chatmanager", "darik-chatmanager", SPIGOT_RESOURCE);

    // ---- singleton holder --------------------------------------------------
    private static DarikChatManager instance;

    /**
     * Returns null before onEnable sets the instance and after onDisable clears it.
     */
    public static DarikChatManager get() { return instance; }

    // ---- services ----------------------------------------------------------
    // Volatile: reload() replaces them while other threads read them.
    private volatile Settings settings;
    private volatile io.github.zalmevia.darikchatmanager.config.AISettings aiSettings;
    private volatile Messages messages;
    private volatile io.github.zalmevia.darikchatmanager.words.WordIndex words;
    /**
     * Set once in onEnable and never replaced; reload() only reconfigures ai.
     */
    private DataStore data;
    private AIService ai;
    private ChatFilter filter;
    private Moderation moderation;
    private Notifier notifier;
    /**
     * Created along with the plugin object, so these three exist even before onEnable runs.
     */
    private final ChatLog chatLog = new ChatLog();
    private final ChatState chatState = new ChatState();
    private final SpamGuard spam = new SpamGuard();
    private DarikUpdater updates;

    @Override
    public void onEnable()
    {
        // Set first, so the services constructed below can reach the plugin through get() as soon
        // as they exist.
        instance = this;

        // Tasks and YamlFiles are initialised before anything below uses them, and the two
        // saveDefault calls run before reload() reads those files.
        Tasks.init(this);
        YamlFiles.init(this);
        YamlFiles.saveDefault("config.yml");
        YamlFiles.saveDefault("ai.yml");

        // ai must exist before reload(), because a successful reload calls ai.configure.
        data = new DataStore(text -> getLogger().warning(text));
        data.load();
        ai = new AIService(Tasks.workers(), text -> getLogger().warning(text));
        notifier = new Notifier(this);
        moderation = new Moderation(this);
        filter = new ChatFilter(this);

        // On a first start with errors, reload() commits nothing and leaves the configuration
        // fields null; the blocks below replace each null with defaults.
        var problems = reload();
        // Settings must be filled first, because enabledCategories(), Messages.fallback and the
        // WordIndex below all read settings.
        if (settings == null) {
            settings = Settings.defaults();
            getLogger().warning("config.yml has errors: using the default settings"
                    + " until you fix it and run /dcm reload.");
        }
        if (aiSettings == null) {
            aiSettings = io.github.zalmevia.darikchatmanager.config.AISettings.defaults();
            // Needed only on this path, because a successful reload has already configured the AI
            // service.
            ai.configure(aiSettings, enabledCategories());
        }
        if (messages == null) messages = Messages.fallback(settings.language);
        if (words == null) words = new io.github.zalmevia.darikchatmanager.words.WordIndex(settings.fuzzyMinLength);

        // Problems found during start are printed to the console.
        for (var problem : problems) getLogger().warning(Text.strip(messages.problem(problem)));

        // The AI usage survives restarts: restore today's usage from disk
        // before the listeners register.
        var day = new LocalDate[1];
        // day[0] is read after the call, so the one-element array carries the stored day back
        // alongside the usage map.
        var usage = data.aiUsage(day);
        ai.restoreUsage(day[0], usage);

        Bukkit.getPluginManager().registerEvents(new ChatListener(this), this);
        Bukkit.getPluginManager().registerEvents(new CommandListener(this), this);
        Bukkit.getPluginManager().registerEvents(new ItemListener(this), this);
        Bukkit.getPluginManager().registerEvents(new PlayerListener(this), this);
        Bukkit.getPluginManager().registerEvents(new MenuListener(), this);

        // getCommand returns null when the command is not declared for this plugin, and then no
        // executor is set.
        var command = getCommand("dcm");
        if (command != null) {
            var handler = new Commands(this);
            command.setExecutor(handler);
            command.setTabCompleter(handler);
        }

        // Flush the stats/usage data on the async scheduler, off the tick thread.
        Tasks.repeatAsync(() -> { data.setAiUsage(ai.usage()); data.saveIfChanged(); }, 60L);
        chatLog.clean(settings.logDays);

        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            try {
                new io.github.zalmevia.darikchatmanager.hook.PlaceholderHook(this).register();
                getLogger().info("PlaceholderAPI found: %darikchatmanager_...% placeholders are ready.");
            } catch (Throwable e) {
                // The hook is optional: a broken PlaceholderAPI build must not
                // stop the plugin from starting.
                getLogger().warning("Could not hook into PlaceholderAPI: " + e.getMessage());
            }
        }

        if (settings.metrics) io.github.zalmevia.darikchatmanager.hook.BStatsMetrics.start(this);

        // Created after reload(), so the first reload cannot configure it; its settings are passed
        // here instead.
        updates = new DarikUpdater(this, getFile(), getDescription().getVersion(),
                STORES, updateSettings(settings),
                (to, key, pairs) -> messages.send(to, key, (Object[]) pairs));
        updates.start();

        printStartup();
    }

    @Override
    public void onDisable()
    {
        // The null checks cover a start that stopped before these fields were set.
        if (updates != null) updates.stop();
        if (data != null) {
            if (ai != null) data.setAiUsage(ai.usage()); // the daily number survives the restart
            data.save();                  // flush the stats before the scheduler goes
        }
        Tasks.shutdown();
        // From here on, get() returns null.
        instance = null;
    }

    private void printStartup()
    {
        String aiState;
        // Builds the AI part of the startup line. Ready providers are joined in the order
        // readyProviders() returns them, so two ready providers a and b give "a > b".
        if (!aiSettings.enabled) {
            aiState = "off (ai.yml: enabled: false)";
        } else if (aiSettings.readyProviders().isEmpty()) {
            aiState = "no provider has a key yet - the word lists decide alone. Free keys: see ai.yml";
        } else {
            var names = new ArrayList<String>();
            aiSettings.readyProviders().forEach(p -> names.add(p.name));
            aiState = String.join(" > ", names);
        }

        getLogger().info("Darik ChatManager " + getDescription().getVersion()
                + (Tasks.isFolia() ? " (Folia)" : "") + " | "
                + words.size() + " words | mode " + (settings.watch ? "watch" : "normal")
                + " | AI: " + aiState);
    }

    /** Reloads everything from disk. Returns the problems found; keeps the old
     *  configuration when any problem is an error. */
    public synchronized List<ConfigProblem> reload()
    {
        // Synchronized so that two reloads cannot interleave their loads and commits.
        var problems = new ArrayList<ConfigProblem>();

        // Load everything first; commit only if there are no errors.
        var newSettings = Settings.load(problems);
        var newAi = io.github.zalmevia.darikchatmanager.config.AISettings.load(problems);
        // Messages follow the new language when config.yml loaded, else the current one, else "en"
        // on a first start.
        var language = newSettings != null ? newSettings.language
                                           : (settings != null ? settings.language : "en");
        var newMessages = Messages.load(language, problems);
        io.github.zalmevia.darikchatmanager.words.WordIndex newWords = null;
        // Word lists need the new settings for their files, categories and fuzzy length, so they
        // are skipped when config.yml failed.
        if (newSettings != null) {
            io.github.zalmevia.darikchatmanager.words.WordFiles.saveDefaults(
                    newSettings.wordLists);
            newWords = io.github.zalmevia.darikchatmanager.words.WordFiles.load(
                    newSettings.wordLists, newSettings.categories.keySet(),
                    newSettings.fuzzyMinLength, problems);
        }

        // Nothing is committed on this path, so a bad edit leaves the running configuration
        // untouched; the returned list still holds every problem for the caller to show.
        if (ConfigProblem.hasErrors(problems)) {
            // The first start must still have messages to work with.
            if (newMessages != null && messages == null) messages = newMessages;
            return problems;
        }

        // Reached only when no problem is an error, though the list may hold lesser problems;
        // ai.configure below also empties the AI cache.
        settings = newSettings;
        aiSettings = newAi;
        messages = newMessages;
        words = newWords;
        ai.configure(newAi, enabledCategories());
        // During the first start updates is still null, and the updater takes its settings from
        // its constructor.
        if (updates != null) updates.configure(updateSettings(newSettings));

        return problems;
    }

    /** The updater settings taken from config.yml. */
    private static DarikUpdater.Settings updateSettings(Settings s)
    {
        return DarikUpdater.Settings.of(s.autoUpdate, s.updateSources);
    }

    public List<String> enabledCategories()
    {
        // Collects the ids of enabled categories in the order settings.categories iterates them;
        // the list is empty when settings is null.
        var out = new ArrayList<String>();
        if (settings != null) {
            for (var category : settings.categories.values()) {
                if (category.enabled) out.add(category.id);
            }
        }
        return out;
    }

    /** Prints problems to a sender, one line per message line. */
    public void report(CommandSender sender, List<ConfigProblem> problems)
    {
        // A problem text may span several lines, and each line is sent as its own chat message.
        for (var problem : problems) {
            for (var line : messages.problem(problem).split("\n")) {
                sender.sendMessage(line);
            }
        }
    }

    // ---- accessors ---------------------------------------------------------

    public Settings settings() { return settings; }
    /**
     * These values are replaced by reload(), so a caller that needs one consistent view should
     * read each of them once.
     */
    public io.github.zalmevia.darikchatmanager.config.AISettings aiSettings() { return aiSettings; }
    public Messages messages() { return messages; }
    public io.github.zalmevia.darikchatmanager.words.WordIndex words() { return words; }
    public DataStore data() { return data; }
    public AIService ai() { return ai; }
    public ChatFilter filter() { return filter; }
    public Moderation moderation() { return moderation; }
    public Notifier notifier() { return notifier; }
    public ChatLog chatLog() { return chatLog; }
    public ChatState chatState() { return chatState; }
    public SpamGuard spam() { return spam; }
    public DarikUpdater updates() { return updates; }
}
