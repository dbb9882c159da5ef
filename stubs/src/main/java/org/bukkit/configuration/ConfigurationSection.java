/* Stand-in for the server API (Bukkit): not the real server, only what the plug-in calls. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section of dotted paths held in memory. A value missing here is looked up at the same full
 * path in the root's defaults.
 */
public class ConfigurationSection
{
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;

    /** A root section. */
    protected ConfigurationSection() {
        this.root = this;
        this.path = "";
    }

    private ConfigurationSection(ConfigurationSection root, String path) {
        this.root = root;
        this.path = path;
    }

    public String getName() { return path.substring(path.lastIndexOf('.') + 1); }
    public String getCurrentPath() { return path; }
    public ConfigurationSection getRoot() { return root; }
    /** The root's defaults; only a root configuration has them. */
    public ConfigurationSection getDefaults() { return null; }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collect(this, "", deep, keys);
        return keys;
    }

    private static void collect(ConfigurationSection s, String prefix, boolean deep, Set<String> out) {
        for (var e : s.map.entrySet()) {
            out.add(prefix + e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection child) collect(child, prefix + e.getKey() + ".", true, out);
        }
    }

    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String key : getKeys(deep)) out.put(key, get(key));
        return out;
    }

    public boolean contains(String path) { return get(path) != null; }
    public boolean isSet(String path) { return own(path) != null; }

    public Object get(String path) { return get(path, defaultValue(path)); }

    public Object get(String path, Object def) {
        Object value = own(path);
        return value != null ? value : def;
    }

    private Object own(String path) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof ConfigurationSection child)) return null;
            section = child;
        }
        return section.map.get(parts[parts.length - 1]);
    }

    private Object defaultValue(String path) {
        ConfigurationSection defaults = root.getDefaults();
        if (defaults == null) return null;
        return defaults.get(this.path.isEmpty() ? path : this.path + "." + path);
    }

    public void set(String path, Object value) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.map.get(parts[i]);
            if (!(next instanceof ConfigurationSection)) {
                if (value == null) return;
                next = new ConfigurationSection(root, section.child(parts[i]));
                section.map.put(parts[i], next);
            }
            section = (ConfigurationSection) next;
        }
        String key = parts[parts.length - 1];
        if (value == null) section.map.remove(key);
        else if (value instanceof Map<?, ?> m) section.createSection(key, m);
        else section.map.put(key, value);
    }

    public void addDefault(String path, Object value) {
        // Nothing is stored when the root has no defaults, and the path is not prefixed with this
        // section's path. Bukkit instead creates the defaults on demand and stores the value under
        // the full path.
        if (root.getDefaults() != null) root.getDefaults().set(path, value);
    }

    public ConfigurationSection createSection(String path) {
        set(path, new LinkedHashMap<>());
        return (ConfigurationSection) own(path);
    }

    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        if (path.contains(".")) {
            int dot = path.lastIndexOf('.');
            ConfigurationSection parent = getConfigurationSection(path.substring(0, dot));
            if (parent == null) parent = createSection(path.substring(0, dot));
            return parent.createSection(path.substring(dot + 1), values);
        }
        ConfigurationSection section = new ConfigurationSection(root, child(path));
        map.put(path, section);
        values.forEach((k, v) -> section.set(String.valueOf(k), v));
        return section;
    }

    private String child(String key) { return path.isEmpty() ? key : path + "." + key; }

    /** The section at that path, or the defaults' section when this one has none there. */
    public ConfigurationSection getConfigurationSection(String path) {
        // When only the defaults have a section here, this stub gives the defaults' own section,
        // so writes to it change the defaults. Bukkit instead creates a new section in this
        // configuration.
        Object value = get(path);
        return value instanceof ConfigurationSection s ? s : null;
    }

    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }
    public boolean isList(String path) { return get(path) instanceof List; }
    public boolean isString(String path) { return get(path) instanceof String; }

    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) {
        Object v = get(path, defaultOr(path, def));
        return v != null && !(v instanceof ConfigurationSection) ? v.toString() : def;
    }

    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) {
        return get(path, defaultOr(path, def)) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path) { return getLong(path, 0L); }
    public long getLong(String path, long def) {
        return get(path, defaultOr(path, def)) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path) { return getDouble(path, 0.0); }
    public double getDouble(String path, double def) {
        return get(path, defaultOr(path, def)) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public boolean getBoolean(String path, boolean def) {
        return get(path, defaultOr(path, def)) instanceof Boolean b ? b : def;
    }

    public List<?> getList(String path) { return getList(path, null); }
    public List<?> getList(String path, List<?> def) { return get(path) instanceof List<?> l ? l : def; }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(o.toString());
            }
        }
        return out;
    }

    /** A typed getter's own default wins over the defaults file only when it is asked for. */
    private Object defaultOr(String path, Object def) {
        // The defaults' value is preferred over a default passed to a typed getter. In Bukkit, a
        // getter given an explicit default returns that default when the path is unset and does
        // not consult the defaults.
        Object d = defaultValue(path);
        return d != null ? d : def;
    }

    /** Plain maps and lists for dumping. */
    protected Map<String, Object> toPlain() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.toPlain() : v));
        return out;
    }
}
