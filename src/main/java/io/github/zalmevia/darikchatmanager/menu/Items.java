/*
 * Static factories that every menu uses to build its `ItemStack`s. Material names resolve
 * leniently, and stack sizes are clamped. `decorate` applies the display name, wrapped lore and
 * every item flag, plus an optional glint. The glint is tried first through a reflective override
 * and then through an enchantment, with failures swallowed so an item is still returned on older
 * server APIs. `wrap` measures lines by visible characters only and carries colour codes across
 * line breaks.
 */
package io.github.zalmevia.darikchatmanager.menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Item factories. Every item goes through here so that names and lore are consistent and reflection
 * use stays in one place.
 */
public final class Items {

    private Items() {}

    /** Resolves a material name, falling back to STONE so a config typo never breaks a menu. */
    public static Material material(String name) {
        // `matchMaterial` returns null for unknown names, and that case is replaced by STONE.
        Material material = Material.matchMaterial(name);
        return material == null ? Material.STONE : material;
    }

    public static ItemStack make(String material, String name, List<String> lore) {
        return make(material, name, lore, 1, false);
    }

    public static ItemStack make(String material, String name, List<String> lore, int amount, boolean glint) {
        // The amount is clamped to 1 through 64, so 0 becomes 1 and 100 becomes 64.
        ItemStack item = new ItemStack(material(material), Math.max(1, Math.min(64, amount)));
        decorate(item, name, lore, glint);
        return item;
    }

    /** A player head for the given player. */
    public static ItemStack head(UUID owner, String name, List<String> lore) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = item.getItemMeta();
        // A null owner or non-skull meta leaves a plain head, which is still named by `decorate`
        // below.
        if (meta instanceof SkullMeta && owner != null) {
            try {
                OfflinePlayer who = Bukkit.getOfflinePlayer(owner);
                ((SkullMeta) meta).setOwningPlayer(who);
                // The owner meta is stored first because `decorate` reads the meta again from the
                // item.
                item.setItemMeta(meta);
            } catch (Throwable ignored) {
                // Without this API the head stays plain.
            }
        }
        decorate(item, name, lore, false);
        return item;
    }

    public static ItemStack filler() {
        return make("BLACK_STAINED_GLASS_PANE", " ", Collections.emptyList());
    }

    private static void decorate(ItemStack item, String name, List<String> lore, boolean glint) {
        ItemMeta meta = item.getItemMeta();
        // Items with no meta are returned without a name or lore.
        if (meta == null) return;
        meta.setDisplayName(name);
        // Long lore lines are wrapped into several shorter lines that keep the same colours.
        meta.setLore(lore == null ? null : wrap(lore));
        try {
            // Adds every flag the running server defines, hiding attribute, enchantment and
            // similar tooltip lines.
            meta.addItemFlags(ItemFlag.values());
        } catch (Throwable ignored) {
            // Flags could not be added; nothing to hide.
        }
        if (glint) {
            try {
                // Looked up by reflection so the class still loads on APIs lacking this method. A
                // missing method throws and falls through to the enchantment.
                ItemMeta.class.getMethod("setEnchantmentGlintOverride", Boolean.class)
                        .invoke(meta, Boolean.TRUE);
            } catch (Throwable ignored) {
                // No glint override available; an enchantment is the fallback.
                try {
                    // Uses the first enchantment constant at level 1, ignoring level restrictions.
                    // The hide flags added above keep only the shimmer visible.
                    meta.addEnchant(Enchantment.values()[0], 1, true);
                } catch (Throwable ignored2) {
                    // No glint at all.
                }
            }
        }
        item.setItemMeta(meta);
    }

    /** Visible characters per lore line before wrapping. */
    private static final int MAX_LINE = 42;

    /**
     * Splits over-long lore lines word by word, carrying the active colour into each continuation
     * line so wrapped text keeps its colour. Short lines pass through untouched.
     */
    static List<String> wrap(List<String> lore) {
        List<String> out = new ArrayList<>(lore.size());
        for (String line : lore) {
            // Length is measured after stripping colour codes, so codes never count toward the
            // 42-character limit.
            if (ChatColor.stripColor(line).length() <= MAX_LINE) {
                out.add(line);
                continue;
            }
            StringBuilder current = new StringBuilder();
            int visible = 0;
            for (String word : line.split(" ")) {
                int width = ChatColor.stripColor(word).length();
                // The `visible > 0` check keeps a single word longer than 42 on its own line
                // instead of emitting an empty line. With 40 visible characters and a 5-character
                // word, 40 + 1 + 5 = 46 > 42, so the line is flushed.
                if (visible > 0 && visible + 1 + width > MAX_LINE) {
                    String done = current.toString();
                    out.add(done);
                    // Re-apply the colours in force so the next line doesn't drop back to white.
                    current = new StringBuilder(ChatColor.getLastColors(done));
                    visible = 0;
                }
                if (visible > 0) {
                    current.append(' ');
                    visible += 1;
                }
                current.append(word);
                visible += width;
            }
            // Flushes the remainder, which is never empty because every pass appends a word.
            out.add(current.toString());
        }
        return out;
    }

    /**
     * Returns a mutable list so callers can append further lines.
     */
    public static List<String> lore(String... lines) {
        return new ArrayList<>(Arrays.asList(lines));
    }
}
