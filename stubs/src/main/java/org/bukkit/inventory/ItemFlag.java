/* Stand-in for the server API (Bukkit): not the real server, only what the plug-in calls. */
package org.bukkit.inventory;

public enum ItemFlag
{
    HIDE_ENCHANTS, HIDE_ATTRIBUTES, HIDE_UNBREAKABLE, HIDE_ADDITIONAL_TOOLTIP
}
