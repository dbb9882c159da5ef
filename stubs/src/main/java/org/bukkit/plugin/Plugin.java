/* Stand-in for the server API (Bukkit): not the real server, only what the plug-in calls. */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin
{
    File getDataFolder();
    PluginDescriptionFile getDescription();
    Logger getLogger();
    InputStream getResource(String name);
    Server getServer();
    String getName();
    boolean isEnabled();
}
