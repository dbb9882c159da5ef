/*
 * Builds a 54-slot settings page from a single `plugin.settings()` snapshot taken at the start of
 * each build. Each clickable item writes one key into config.yml through `save`. It redraws only
 * when `save` returns true, so the page is rebuilt from fresh settings. Boolean items write the
 * negation of the shown value. Numeric items and the advertising action step to the next value in
 * a fixed list, and censor styles take one slot per enum constant. The language item swaps between
 * "en" and "es" and reopens a new menu instead of redrawing. The Discord item only displays state
 * and has no click action.
 */
package io.github.zalmevia.darikchatmanager.menu;

import io.github.zalmevia.darikchatmanager.config.Action;
import io.github.zalmevia.darikchatmanager.config.Settings;

import org.bukkit.entity.Player;

/** Every filter setting on one page, together with the censor style, language and notifications. */
final class FiltersMenu extends BaseMenu {

  FiltersMenu(Player player) {
    super(player, 54, title("menu.filters.title"));
  }

  @Override
  protected void build() {
    fill();
    nav(m.raw("menu.main.title"), () -> new MainMenu(viewer), m.list("menu.filters.help"), true);
    Settings s = plugin.settings();

    // Where messages are checked, along the top.

    set(1, Items.make("PAPER", m.get("menu.filters.where"), m.list("menu.filters.where_lore")));
    set(3, toggle("WRITABLE_BOOK", s.checkChat, m.raw("menu.filters.chat"), m.list("menu.filters.chat_lore")),
        () -> flip("check.chat", s.checkChat));
    set(4, toggle("COMMAND_BLOCK", s.checkCommands, m.raw("menu.filters.commands"),
        m.list("menu.filters.commands_lore")), () -> flip("check.commands", s.checkCommands));
    set(5, toggle("OAK_SIGN", s.checkSigns, m.raw("menu.filters.signs"), m.list("menu.filters.signs_lore")),
        () -> flip("check.signs", s.checkSigns));
    set(6, toggle("WRITTEN_BOOK", s.checkBooks, m.raw("menu.filters.books"), m.list("menu.filters.books_lore")),
        () -> flip("check.books", s.checkBooks));
    set(7, toggle("ANVIL", s.checkAnvil, m.raw("menu.filters.anvil"), m.list("menu.filters.anvil_lore")),
        () -> flip("check.anvil", s.checkAnvil));

    set(19, toggle("SLIME_BALL", s.spamEnabled, m.raw("menu.filters.spam"),
        m.list("menu.filters.spam_lore", "seconds", s.cooldownMillis / 1000.0)),
        () -> flip("spam.enabled", s.spamEnabled));
    set(20, toggle("REPEATER", s.blockRepeats, m.raw("menu.filters.repeats"),
        m.list("menu.filters.repeats_lore")), () -> flip("spam.block_repeats", s.blockRepeats));
    // Repeated letters cycle through 0, 3, 4, 5. For example, a current value of 4 saves 5 on
    // click, and 5 wraps back to 0.
    cycle(21, "FEATHER", m.raw("menu.filters.letters"), m.list("menu.filters.letters_lore"),
        s.maxRepeatedLetters, new int[]{0, 3, 4, 5}, "", "spam.max_repeated_letters");
    // Caps percent steps through 0, 50, 70, 90. A configured value outside this list, such as 60,
    // shows nothing selected and saves 0 on click.
    cycle(22, "OAK_BUTTON", m.raw("menu.filters.caps"), m.list("menu.filters.caps_lore"),
        s.maxCapsPercent, new int[]{0, 50, 70, 90}, "%", "spam.max_caps_percent");
    set(23, toggle("IRON_BARS", s.spamStrike, m.raw("menu.filters.spam_strike"),
        m.list("menu.filters.spam_strike_lore")), () -> flip("spam.strike", s.spamStrike));

    // Advertising, above its action, listing the allowed addresses.

    set(25, toggle("GOLD_INGOT", s.adsEnabled, m.raw("menu.filters.ads"),
        m.list("menu.filters.ads_lore", "allowed",
            s.adsAllowed.isEmpty() ? "-" : String.join(", ", s.adsAllowed))),
        () -> flip("advertising.enabled", s.adsEnabled));
    // The array order is the click order. From BLOCK at index 2, (2 + 1) % 3 = 0 goes back to
    // NOTIFY.
    Action[] adsActions = {Action.NOTIFY, Action.CENSOR, Action.BLOCK};
    java.util.List<String> adsLore = new java.util.ArrayList<>(m.list("menu.filters.ads_action_lore"));
    adsLore.add("");
    for (Action a : adsActions)
      adsLore.add((a == s.adsAction ? "§a» " : "§7  ") + m.raw("action." + a.id()));
    adsLore.add("");
    adsLore.add(admin() ? m.get("menu.click_next") : m.get("menu.only_admin"));
    set(34, Items.make("HOPPER", m.get("menu.filters.ads_action", "action", m.raw("action." + s.adsAction.id())),
        adsLore), () -> {
      // Starting at 0 means an action not in the array advances to NOTIFY.
      int next = 0;
      for (int i = 0; i < adsActions.length; i++) {
        if (adsActions[i] == s.adsAction) next = (i + 1) % adsActions.length;
      }
      if (save("config.yml", "advertising.action", adsActions[next].id())) redraw();
    });

    // How filtered messages are shown. Every way previewed with the configured text.

    set(37, Items.make("PAPER", m.get("menu.filters.style"), m.list("menu.filters.style_lore")));
    // Each constant gets slot 38 + i in declaration order, and clicking one saves its lowercased
    // name.
    Settings.CensorStyle[] styles = Settings.CensorStyle.values();
    for (int i = 0; i < styles.length; i++) {
      Settings.CensorStyle style = styles[i];
      // `Locale.ROOT` keeps the message key and the saved value independent of the server's
      // default locale.
      String id = style.name().toLowerCase(java.util.Locale.ROOT);
      set(38 + i, option(s.censorStyle == style, m.raw("menu.filters.style_" + id),
          m.list("menu.filters.style_" + id + "_lore", "text", s.censorText)), () -> {
            if (save("config.yml", "censor_style", id)) redraw();
          });
    }

    set(43, Items.make("BOOK", m.get("menu.filters.language", "language",
        m.raw("menu.filters.language_" + s.language)), lore(
            m.list("menu.filters.language_lore"),
            admin() ? m.get("menu.click_next") : m.get("menu.only_admin"))), () -> {
              // Any language other than "en" switches to "en". A new menu is opened because the
              // inventory title is fixed when a menu is constructed, so a redraw would keep the
              // old-language title.
              if (save("config.yml", "language", s.language.equals("en") ? "es" : "en"))
                new FiltersMenu(viewer).open();
            });

    // Notifications: staff and console toggles, and whether a Discord webhook is set.

    set(28, toggle("BELL", s.notifyStaff, m.raw("menu.filters.alerts_staff"),
        m.list("menu.filters.alerts_staff_lore")), () -> flip("notifications.staff", s.notifyStaff));
    set(29, toggle("COMMAND_BLOCK_MINECART", s.notifyConsole, m.raw("menu.filters.alerts_console"),
        m.list("menu.filters.alerts_console_lore")), () -> flip("notifications.console", s.notifyConsole));
    set(30, Items.make(s.discordWebhook.isEmpty() ? "GRAY_DYE" : "LIGHT_BLUE_DYE",
        m.get("menu.filters.discord"),
        m.list("menu.filters.discord_lore", "state", m.yesNo(!s.discordWebhook.isEmpty()))));
  }

  /**
   * Returns a copy of the lore with a blank line and the given last line appended, leaving the
   * caller's list unchanged.
   */
  private static java.util.List<String> lore(java.util.List<String> lore, String last) {
    java.util.List<String> out = new java.util.ArrayList<>(lore);
    out.add("");
    out.add(last);
    return out;
  }

  /**
   * Saves the opposite of the value shown when the item was built, then redraws on success.
   */
  private void flip(String key, boolean now) {
    if (save("config.yml", key, !now)) redraw();
  }

  /** A setting that cycles through a fixed set of values, shown with the current one selected. */
  private void cycle(int slot, String material, String name, java.util.List<String> lore, int value,
      int[] options, String unit, String key) {
    // Works on a copy so the list returned by the message lookup is not modified.
    java.util.List<String> full = new java.util.ArrayList<>(lore);
    full.add("");
    // If the current value is not among the options, the click falls back to the first option.
    int next = options[0];
    for (int i = 0; i < options.length; i++) {
      int o = options[i];
      // Zero is shown as the "off" word, and other values get their unit appended, for example 70
      // becomes "70%".
      String label = (o == 0) ? m.raw("words.off") : (o + unit);
      full.add((o == value ? "§a» " : "§7  ") + label);
      if (o == value) next = options[(i + 1) % options.length];
    }
    full.add("");
    full.add(admin() ? m.get("menu.click_next") : m.get("menu.only_admin"));
    // Copied into a local that is not reassigned so the click lambda can capture it.
    int chosen = next;
    set(slot, Items.make(material, (value == 0 ? "§7§l" : "§a§l") + name, full), () -> {
      if (save("config.yml", key, chosen)) redraw();
    });
  }
}
