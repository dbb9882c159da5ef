/* Stand-in for the server API (Bukkit): not the real server, only what the plug-in calls. */
package org.bukkit.enchantments;

public final class Enchantment
{
    public static final Enchantment UNBREAKING = new Enchantment("unbreaking");
    private static final Enchantment[] ALL = {UNBREAKING};
    private final String key;

    private Enchantment(String key) { this.key = key; }

    public static Enchantment[] values() { return ALL.clone(); }

    @Override
    public String toString() { return key; }
}
