/* Stand-in for the server API (Bukkit): not the real server, only what the plug-in calls. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/** A configuration read and written as YAML with snakeyaml. */
public class YamlConfiguration extends FileConfiguration
{
    boolean copyDefaults;
    String header;

    /**
     * Each call makes a new options object, where Bukkit hands back the same one every time;
     * either way the settings are written to this configuration's copyDefaults and header fields.
     */
    public YamlConfigurationOptions options() { return new YamlConfigurationOptions(this); }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException(e.getMessage(), e);
        }
        map.clear();
        if (loaded == null) return;
        if (!(loaded instanceof Map<?, ?> values)) throw new InvalidConfigurationException("Top level is not a Map.", null);
        values.forEach((k, v) -> set(String.valueOf(k), v));
    }

    @Override
    public String saveToString() {
        if (copyDefaults && getDefaults() != null) {
            for (String key : getDefaults().getKeys(true)) {
                if (!isSet(key) && !getDefaults().isConfigurationSection(key)) set(key, getDefaults().get(key));
            }
        }
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        String body = new Yaml(new Representer(options), options).dump(toPlain());
        if (toPlain().isEmpty()) body = "";
        if (header == null || header.isEmpty()) return body;
        return "# " + header.replace("\n", "\n# ") + "\n" + body;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.exists()) config.load(file);
        } catch (Exception e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            var text = new StringBuilder();
            char[] buf = new char[4096];
            for (int n; (n = reader.read(buf)) > 0; ) text.append(buf, 0, n);
            config.loadFromString(text.toString());
        } catch (Exception e) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
