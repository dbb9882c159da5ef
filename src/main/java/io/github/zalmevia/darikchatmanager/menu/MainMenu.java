/*
 * Builds the 27-slot dashboard from the settings, AI settings, today's stats and the stored player
 * data, all read fresh on each build. A status card sums up the mode, AI, word count and today's
 * counts. Category, AI, filter, player, suggestion and chat items each open their own menu. The
 * mode lever goes straight from watch to normal, but going to watch passes through a
 * `ConfirmMenu`. The alert bell changes the viewer's own `PlayerData` in place. Reload appears
 * only for admins.
 */
package io.github.zalmevia.darikchatmanager.menu;

import io.github.zalmevia.darikchatmanager.config.AISettings;
import io.github.zalmevia.darikchatmanager.config.Category;
import io.github.zalmevia.darikchatmanager.config.ConfigProblem;
import io.github.zalmevia.darikchatmanager.config.Messages;
import io.github.zalmevia.darikchatmanager.config.Settings;
import io.github.zalmevia.darikchatmanager.data.PlayerData;
import io.github.zalmevia.darikchatmanager.data.Stats;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

/** The dashboard: status, and doors into the rest of the menus. */
public final class MainMenu extends BaseMenu {

  public MainMenu(Player player) {
    super(player, 27, title("menu.main.title"));
  }

  @Override
  protected void build() {
    fill();
    nav(null, null, m.list("menu.main.help"), true);
    Settings s = plugin.settings();
    AISettings ai = plugin.aiSettings();
    Stats stats = plugin.data().stats();

    // Counts categories whose `enabled` flag is set, shown against the total map size.
    int enabledCategories = 0;
    for (Category c : s.categories.values())
      if (c.enabled) enabledCategories++;

    String aiState = aiSummary(m, ai);

    // Adds today's censored, blocked and notified counters, so 3 + 2 + 1 shows 6 moderated.
    long moderated = stats.today("censored") + stats.today("blocked") + stats.today("notified");

    // The status card: everything at a glance.
    set(4, Items.make("COMPASS", m.get("menu.main.status", "state",
            m.raw(s.watch ? "menu.main.state_watch" : "menu.main.state_normal")),
        m.list("menu.main.status_lore", "mode",
            m.raw(s.watch ? "mode.watch" : "mode.normal"), "ai", aiState,
            "words", plugin.words().size(), "checked", stats.today("checked"), "moderated",
            moderated, "version", plugin.getDescription().getVersion())));

    set(10, Items.make("NAME_TAG", m.get("menu.main.categories"), m.list("menu.main.categories_lore",
        "enabled", enabledCategories, "total", s.categories.size())),
        () -> new CategoriesMenu(viewer).open());

    set(11, Items.make("BEACON", m.get("menu.main.ai"),
        m.list("menu.main.ai_lore", "ai", aiState,
            "checks", stats.today("ai_checks"))),
      () -> new AIMenu(viewer).open());

    set(12, Items.make("HOPPER", m.get("menu.main.filters"),
        m.list("menu.main.filters_lore", "spam", m.yesNo(s.spamEnabled), "ads",
            m.yesNo(s.adsEnabled))),
        () -> new FiltersMenu(viewer).open());

    // Walks every stored player once. A player counts as striked when `strikes(forgetAfterMillis)`
    // returns more than zero.
    int muted = 0, striked = 0;
    for (PlayerData data : plugin.data().all()) {
      if (data.muted()) muted++;
      if (data.strikes(s.forgetAfterMillis) > 0) striked++;
    }
    set(13, Items.head(viewer.getUniqueId(), m.get("menu.main.players"),
        m.list("menu.main.players_lore", "muted", muted, "striked", striked)),
        () -> new PlayersMenu(viewer, 0).open());

    // The pending count also sets the stack size, clamped to 1 through 64, and adds a glint when
    // above zero. So 0 shows one plain book and 70 shows 64 glinting.
    int pending = plugin.data().suggestions().pending().size();
    set(14, Items.make("WRITABLE_BOOK", m.get("menu.main.suggestions"),
        m.list("menu.main.suggestions_lore", "count", pending), Math.min(64, Math.max(1, pending)),
        pending > 0), () -> new SuggestionsMenu(viewer, 0).open());

    set(15, Items.make("OAK_SIGN", m.get("menu.main.chat"),
        m.list("menu.main.chat_lore", "locked", m.yesNo(plugin.chatState().locked()),
            "slow", plugin.chatState().slowSeconds() == 0
            ? m.raw("words.off") : plugin.chatState().slowSeconds() + "s")),
      () -> new ChatMenu(viewer).open());

    // The lore describes the current mode, and its last line offers the opposite mode to admins or
    // the admin-only notice to others.
    List<String> modeLore = new ArrayList<>(m.list(
        s.watch ? "menu.main.mode_lore_watch" : "menu.main.mode_lore_normal"));
    modeLore.add("");
    modeLore.add(admin()
        ? m.get(s.watch ? "menu.main.mode_click_normal" : "menu.main.mode_click_watch")
        : m.get("menu.only_admin"));
    set(16, Items.make("LEVER", m.get("menu.main.mode", "mode",
        m.raw(s.watch ? "mode.watch" : "mode.normal")), modeLore), () -> {
          // The lever is shown to every viewer, so the click itself checks admin rights.
          if (!admin()) return;
          if (s.watch) {
            // Switching back to normal needs no confirmation and redraws whatever `save` returns.
            save("config.yml", "mode", "normal");
            redraw();
          } else {
            // Switching to watch goes through a confirmation screen first.
            confirmWatch();
          }
        });

    // The viewer's own alert toggle.

        PlayerData me = plugin.data().get(viewer.getUniqueId(), viewer.getName());
    set(24, Items.make("BELL", m.get("menu.main.alerts", "state", m.yesNo(!me.alertsOff)),
        m.list("menu.main.alerts_lore")), () -> {
          // The field is flipped directly on the stored object, then `changed()` is called on the
          // data store.
          me.alertsOff = !me.alertsOff;
          plugin.data().changed();
          redraw();
        });

    // Reload, for admins only.

    if (admin()) {
      set(25, Items.make("COMPARATOR", m.get("menu.main.reload"),
          m.list("menu.main.reload_lore")), () -> {
            // Reload returns its problems, which are always reported. The success message is sent
            // only if none of them is an error.
            List<ConfigProblem> problems = plugin.reload();
            plugin.report(viewer, problems);
            if (!ConfigProblem.hasErrors(problems)) m.send(viewer, "reloaded", "words", plugin.words().size());
            // A new menu is opened rather than redrawn, so the title is taken again from the
            // reloaded messages.
            new MainMenu(viewer).open();
          });
    }
  }

  /** The AI state: off, no ready provider, or the ready providers' names joined with arrows. */
  static String aiSummary(Messages m, AISettings ai) {
    // When disabled, the result is the off text, even if providers are ready.
    if (!ai.enabled) return m.raw("menu.ai_off");
    java.util.List<String> names = new java.util.ArrayList<>();
    // Ready providers keep the order of `readyProviders()`, so two ready providers A and B render
    // as "A › B".
    for (AISettings.Provider p : ai.readyProviders()) names.add(p.name);
    return names.isEmpty() ? m.raw("menu.ai_none") : String.join(" › ", names);
  }

  /**
   * Confirming saves watch mode and cancelling saves nothing, but both return to a fresh
   * dashboard.
   */
  private void confirmWatch() {
    new ConfirmMenu(viewer, m.get("menu.main.watch_title"), m.raw("menu.main.watch_yes"),
        m.list("menu.main.watch_yes_lore"), Items.make("LEVER", m.get("menu.main.watch_middle"),
            m.list("menu.confirm_middle")),
        m.raw("menu.main.watch_no"), m.list("menu.main.watch_no_lore"), () -> {
          save("config.yml", "mode", "watch");
          new MainMenu(viewer).open();
        }, () -> new MainMenu(viewer).open()).open();
  }
}
