/* Stand-in for the server API (Bukkit): not the real server, only what the plug-in calls. */
package org.bukkit.configuration.file;

public class YamlConfigurationOptions
{
    private final YamlConfiguration owner;

    YamlConfigurationOptions(YamlConfiguration owner) { this.owner = owner; }

    /** Whether saving writes the defaults' values too. */
    public YamlConfigurationOptions copyDefaults(boolean copy) { owner.copyDefaults = copy; return this; }
    public YamlConfigurationOptions header(String header) { owner.header = header; return this; }
}
