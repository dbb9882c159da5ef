/*
 * Filters sign lines, book pages (plus the title when signing) and anvil renames. Each handler
 * gathers its lines and passes them to checkLines. checkLines joins the lines with spaces into one
 * text, runs the filter and moderation follow-up, and maps the outcome back to each line. It
 * returns null to keep the text as written, all empty strings when blocked, or each line with its
 * share of the censor spans applied. The handlers then write the lines back, or cancel the event
 * when nothing would remain.
 */
package io.github.zalmevia.darikchatmanager.listener;

import io.github.zalmevia.darikchatmanager.DarikChatManager;
import io.github.zalmevia.darikchatmanager.config.Action;
import io.github.zalmevia.darikchatmanager.config.Settings;
import io.github.zalmevia.darikchatmanager.filter.Censor;
import io.github.zalmevia.darikchatmanager.filter.Outcome;
import io.github.zalmevia.darikchatmanager.filter.Source;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

/** Signs, books and anvil renames. */
public final class ItemListener implements Listener {

    private final DarikChatManager plugin;

    public ItemListener(DarikChatManager plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSign(SignChangeEvent event) {
        if (!plugin.settings().checkSigns) return;
        String[] lines = event.getLines();
        List<String> texts = new ArrayList<>();
        // A null sign line becomes "", so every line has a length for the offsets in checkLines.
        for (String line : lines) texts.add(line == null ? "" : line);
        List<String> result = checkLines(event.getPlayer(), Source.SIGN, texts);
        if (result == null) return;
        // At most four lines are written back, one per sign row.
        for (int i = 0; i < result.size() && i < 4; i++) event.setLine(i, result.get(i));
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBook(PlayerEditBookEvent event) {
        if (!plugin.settings().checkBooks) return;
        BookMeta meta = event.getNewBookMeta();
        List<String> texts = new ArrayList<>(meta.getPages());
        boolean title = event.isSigning() && meta.hasTitle();
        // The title is appended last, so it is filtered together with the pages and can be split
        // off the end afterwards.
        if (title) texts.add(meta.getTitle());

        List<String> result = checkLines(event.getPlayer(), Source.BOOK, texts);
        if (result == null) return;

        // Also true when blocked, since a blocked result is all "", so a blocked book edit is
        // cancelled.
        if (result.stream().allMatch(String::isEmpty)) {
            // Nothing of it would survive, so the edit is refused.
            event.setCancelled(true);
            return;
        }
        // The title is removed from the end before setPages, so it is not written as a page.
        if (title) meta.setTitle(result.remove(result.size() - 1));
        meta.setPages(result);
        event.setNewBookMeta(meta);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onAnvil(InventoryClickEvent event) {
        if (!plugin.settings().checkAnvil) return;
        if (event.getInventory().getType() != InventoryType.ANVIL) return;
        // Raw slot 2 is the anvil's result slot, so only taking the renamed item is checked.
        if (event.getRawSlot() != 2) return;
        if (!(event.getWhoClicked() instanceof Player)) return;
        ItemStack item = event.getCurrentItem();
        // An item without a custom display name has nothing to filter.
        if (item == null || !item.hasItemMeta() || !item.getItemMeta().hasDisplayName()) return;

        ItemMeta meta = item.getItemMeta();
        List<String> result = checkLines((Player) event.getWhoClicked(), Source.ANVIL,
                List.of(meta.getDisplayName()));
        if (result == null) return;
        // An empty result, such as a block, cancels taking the item.
        if (result.get(0).isEmpty()) {
            event.setCancelled(true);
            return;
        }
        meta.setDisplayName(result.get(0));
        item.setItemMeta(meta);
        event.setCurrentItem(item);
    }

    /**
     * Filters several lines as one text, so a match spread over a line break is found,
     * then redraws each line from whatever of it survived.
     *
     * @return the lines to write, or null when the vanilla result already stands
     */
    private List<String> checkLines(Player player, Source source, List<String> lines) {
        StringBuilder joined = new StringBuilder();
        // offsets[i] is where line i starts in the joined text. For example, ["ab", "cd"] joins to
        // "ab cd" with offsets [0, 3].
        int[] offsets = new int[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) joined.append(' ');
            offsets[i] = joined.length();
            joined.append(lines.get(i));
        }
        // All-blank input is neither filtered nor passed to moderation.
        if (joined.toString().trim().isEmpty()) return null;

        Outcome outcome = plugin.filter().check(player, source, joined.toString(), false);
        // Follow-up runs before the early return below, so watch-only and notify outcomes still
        // get it.
        plugin.moderation().after(player, outcome);
        // Watch-only, NOTHING and NOTIFY outcomes all leave the text as the player wrote it.
        if (outcome.watchOnly || outcome.action == Action.NOTHING || outcome.action == Action.NOTIFY) {
            return null;
        }
        List<String> out = new ArrayList<>();
        if (outcome.blocked()) {
            // Blocked: every line is emptied.
            for (int i = 0; i < lines.size(); i++) out.add("");
            return out;
        }
        Settings s = plugin.settings();
        for (int i = 0; i < lines.size(); i++) {
            int start = offsets[i];
            int end = start + lines.get(i).length();
            List<int[]> spans = new ArrayList<>();
            for (int[] span : outcome.spans) {
                int a = Math.max(span[0], start);
                int b = Math.min(span[1], end);
                if (a < b) spans.add(new int[]{a - start, b - start});
            }
            out.add(Censor.apply(lines.get(i), spans, s.censorStyle, s.censorText));
        }
        return out;
    }
}
