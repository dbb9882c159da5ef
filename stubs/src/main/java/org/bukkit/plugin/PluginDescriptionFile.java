/* Stand-in for the server API (Bukkit): not the real server, only what the plug-in calls. */
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

/** plugin.yml: name, version, main class, commands and permissions. */
public class PluginDescriptionFile
{
    private final Map<String, Object> map;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream in) {
        Object loaded = new Yaml().load(in);
        // A non-mapping gives an empty map, and missing name, version or main read as "null";
        // Bukkit rejects such a plugin.yml.
        map = loaded instanceof Map ? (Map<String, Object>) loaded : new LinkedHashMap<>();
    }

    public String getName() { return String.valueOf(map.get("name")); }
    public String getVersion() { return String.valueOf(map.get("version")); }
    public String getMain() { return String.valueOf(map.get("main")); }
    public String getFullName() { return getName() + " v" + getVersion(); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object c = map.get("commands");
        return c instanceof Map ? (Map<String, Map<String, Object>>) c : Map.of();
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissions() {
        Object c = map.get("permissions");
        return c instanceof Map ? (Map<String, Map<String, Object>>) c : Map.of();
    }
}
