/* Stand-in for the server API (Bukkit): not the real server, only what the plug-in calls. */
package org.bukkit;

/** The item types the plug-in's menus name. */
public enum Material
{
    ANVIL, ARROW, BARRIER, BEACON, BELL, BLACK_STAINED_GLASS_PANE, BOOK, CLOCK, COMMAND_BLOCK,
    COMMAND_BLOCK_MINECART, COMPARATOR, COMPASS, ENDER_EYE, ENDER_PEARL, FEATHER, FIRE_CHARGE,
    GOLDEN_APPLE, GOLD_INGOT, GOLD_NUGGET, GRAY_CONCRETE, GRAY_DYE, HOPPER, IRON_BARS, IRON_DOOR,
    IRON_SWORD, LEVER, LIGHT_BLUE_DYE, LIME_CONCRETE, LIME_DYE, LIME_WOOL, MILK_BUCKET, NAME_TAG,
    OAK_BUTTON, OAK_DOOR, OAK_SIGN, ORANGE_CONCRETE, ORANGE_DYE, PAPER, PINK_TULIP, PLAYER_HEAD,
    RED_CONCRETE, RED_DYE, RED_WOOL, REPEATER, ROTTEN_FLESH, SLIME_BALL, SPONGE, SPYGLASS, STONE,
    SUGAR, TOTEM_OF_UNDYING, WRITABLE_BOOK, WRITTEN_BOOK;

    /** The material of that name (case and "minecraft:" ignored), or null. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String key = name.trim().toUpperCase(java.util.Locale.ROOT).replaceFirst("^MINECRAFT:", "").replace(' ', '_');
        for (Material m : values()) if (m.name().equals(key)) return m;
        return null;
    }
}
