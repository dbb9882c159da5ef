/*
 * Builds a 54-slot AI settings menu, redrawn from the current AISettings and today's Stats on each
 * build. It shows a status item and four toggles. Each toggle writes the inverted flag to ai.yml
 * through save(), which reloads the plugin, and redraws only when that succeeds. A test button is
 * gated on dcm.command.test and a test-all button on dcm.admin. Up to seven provider items follow:
 * first the providers named in ai.order, then any that are configured but not ordered. Provider
 * clicks are handled by providerClick and do nothing for non-admins.
 */
package io.github.zalmevia.darikchatmanager.menu;

import io.github.zalmevia.darikchatmanager.ai.ProviderState;
import io.github.zalmevia.darikchatmanager.command.Actions;
import io.github.zalmevia.darikchatmanager.config.AISettings;
import io.github.zalmevia.darikchatmanager.data.Stats;
import io.github.zalmevia.darikchatmanager.util.Durations;
import io.github.zalmevia.darikchatmanager.util.Text;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/** Inteligencia artificial: proveedores, elección de cadena y modo. */
final class AIMenu extends BaseMenu {
    /**
     * Slots 28 to 34, one row of seven; providers beyond the seventh get no item.
     */
    private static final int[] PROVIDER_SLOTS = {28, 29, 30, 31, 32, 33, 34};

    AIMenu(Player viewer) {
        super(viewer, 54, title("menu.ai.title"));
    }

    @Override
    protected void build() {
        fill();
        // Back leads to MainMenu; passing true lets non-admins see the view-only marker in the
        // last row.
        nav(m.raw("menu.main.title"), () -> new MainMenu(viewer), m.list("menu.ai.help"), true);
        AISettings ai = plugin.aiSettings();
        Stats stats = plugin.data().stats();

        set(4, Items.make("BEACON", m.get("menu.ai.status"),
                m.list("menu.ai.status_lore",
                        "ai", MainMenu.aiSummary(m, ai),
                        "checks", stats.today("ai_checks"),
                        "flagged", stats.today("ai_flagged"),
                        "clean", stats.today("ai_clean"),
                        "failed", stats.today("ai_unavailable")),
                1, ai.usable()));

        set(10, toggle("LEVER", ai.enabled, m.raw("menu.ai.enabled"), m.list("menu.ai.enabled_lore")),
                () -> flip("enabled", ai.enabled));
        set(11, toggle("CLOCK", ai.waitForAnswer, m.raw("menu.ai.wait"),
                        m.list("menu.ai.wait_lore", "seconds", ai.maxWaitMillis / 1000.0)),
                () -> flip("wait_for_answer", ai.waitForAnswer));
        set(12, toggle("IRON_SWORD", ai.strict, m.raw("menu.ai.strict"), m.list("menu.ai.strict_lore")),
                () -> flip("strict", ai.strict));
        set(13, toggle("SPYGLASS", ai.checkEveryMessage, m.raw("menu.ai.every"),
                        m.list("menu.ai.every_lore")),
                () -> flip("check_every_message", ai.checkEveryMessage));

        // Shown only with dcm.command.test. The typed line goes to Actions.test, and typing cancel
        // opens a fresh AIMenu instead of reusing this one.
        if (can("test")) {
            set(15, Items.make("NAME_TAG", m.get("menu.ai.try"), m.list("menu.ai.try_lore")),
                    () -> ChatInput.ask(viewer, m.raw("menu.ai.try_question"),
                            m.raw("menu.ai.try_example"),
                            text -> Actions.test(viewer, text),
                            () -> new AIMenu(viewer).open()));
        }
        // Admin only: the menu closes first, and a null provider name is passed to Actions.testAi.
        if (admin()) {
            set(16, Items.make("ENDER_PEARL", m.get("menu.ai.test_all"),
                            m.list("menu.ai.test_all_lore")),
                    () -> { close(); Actions.testAi(viewer, null); });
        }

        set(19, Items.make("PAPER", m.get("menu.ai.providers"),
                m.list("menu.ai.providers_lore", "order", String.join(" › ", ai.order))));

        // i is shared by both loops, so unordered providers continue from the next free slot.
        // Example: order lists three names, one of them missing from providers, so slots 28 and 29
        // are used and the first unordered provider lands on 30.
        int i = 0;
        for (String name : ai.order) {
            AISettings.Provider provider = ai.providers.get(name);
            // continue, not break: an ordered name with no provider entry is skipped without using
            // a slot, and once the slots are full the rest of the list is passed over.
            if (provider == null || i >= PROVIDER_SLOTS.length) continue;
            set(PROVIDER_SLOTS[i++], providerItem(provider), click -> providerClick(provider, click));
        }
        for (AISettings.Provider provider : ai.providers.values()) {
            // Providers already placed by the ordered loop are skipped here.
            if (ai.order.contains(provider.name)) continue;
            if (i >= PROVIDER_SLOTS.length) break;
            set(PROVIDER_SLOTS[i++], providerItem(provider), click -> providerClick(provider, click));
        }
    }

    /**
     * now is the value captured when the menu was built; the opposite is written. A failed save
     * leaves the screen unchanged, and save has already told the viewer why.
     */
    private void flip(String key, boolean now) {
        if (save("ai.yml", key, !now)) redraw();
    }

    /**
     * Colour precedence: disabled is red, then not ready is gray, then paused or daily limit
     * reached is orange, otherwise lime. Example: perDay 100 and usedToday 100 gives orange;
     * perDay 0 or less means no limit and is shown as ∞.
     */
    private ItemStack providerItem(AISettings.Provider provider) {
        ProviderState state = plugin.ai().state(provider.name);
        String material;
        if (!provider.enabled) material = "RED_CONCRETE";
        else if (!provider.ready()) material = "GRAY_CONCRETE";
        else if (state.paused() || (provider.perDay > 0 && state.usedToday() >= provider.perDay)) material = "ORANGE_CONCRETE";
        else material = "LIME_CONCRETE";

        boolean inOrder = plugin.aiSettings().order.contains(provider.name);
        List<String> lore = new ArrayList<>(m.list("menu.ai.provider_lore",
                "type", provider.type,
                "model", Text.shorten(provider.model == null ? "-" : provider.model, 34),
                "state", Text.color(Actions.providerState(provider, state)),
                "used", state.usedToday(),
                "limit", provider.perDay <= 0 ? "∞" : provider.perDay,
                "latency", state.lastLatency() > 0 ? state.lastLatency() + "ms" : "-",
                "in_order", m.yesNo(inOrder)));

        // The last error is shown only if it is non-empty and under one hour old (3,600,000 ms).
        // It is cut to 120 characters and wrapped at 40 per line.
        if (state.lastError() != null && !state.lastError().isEmpty()
                && System.currentTimeMillis() - state.lastErrorAt() < 3_600_000L) {
            lore.add(m.get("menu.ai.provider_error",
                    "ago", Durations.describe(System.currentTimeMillis() - state.lastErrorAt())));
            for (String line : Text.wrap(Text.shorten(state.lastError(), 120), 40)) {
                lore.add("§8  " + line);
            }
        }
        // An enabled provider that is not ready gets a hint pointing to its KEY_PAGES entry, or to
        // ai.yml when there is none.
        if (!provider.ready() && provider.enabled) {
            lore.add("");
            lore.addAll(m.list("menu.ai.provider_no_key",
                    "page", Actions.KEY_PAGES.getOrDefault(provider.name, "ai.yml")));
        }
        lore.add("");
        if (admin()) lore.addAll(m.list("menu.ai.provider_clicks"));
        else lore.add(m.get("menu.only_admin"));
        return Items.make(material, "§f§l" + provider.name, lore);
    }

    /**
     * Checks run in order: non-admins are ignored, then shift (which also wins over shift-right)
     * resumes the provider, then right click toggles enabled in ai.yml, and any other click tests
     * the provider, or only explains the missing key when it is not ready.
     */
    private void providerClick(AISettings.Provider provider, ClickType click) {
        if (!admin()) return;
        if (click.isShiftClick()) {
            plugin.ai().state(provider.name).resume();
            // count is 1 because only this one provider was resumed.
            m.send(viewer, "ai.resumed", "count", 1);
            redraw();
            return;
        }
        if (click.isRightClick()) {
            if (save("ai.yml", "providers." + provider.name + ".enabled", !provider.enabled)) redraw();
            return;
        }
        if (!provider.ready()) {
            close();
            m.send(viewer, "ai.test_not_ready",
                    "provider", provider.name,
                    "page", Actions.KEY_PAGES.getOrDefault(provider.name, "ai.yml"));
            return;
        }
        close();
        Actions.testAi(viewer, provider.name);
    }
}
