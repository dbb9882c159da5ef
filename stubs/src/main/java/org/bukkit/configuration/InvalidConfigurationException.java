/* Stand-in for the server API (Bukkit): not the real server, only what the plug-in calls. */
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception
{
    public InvalidConfigurationException(String message, Throwable cause) { super(message, cause); }
}
