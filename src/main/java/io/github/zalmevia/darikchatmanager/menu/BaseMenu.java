/*
 * Abstract base for the plugin's inventory menus. It holds the plugin instance, messages and
 * inventory size, and offers permission checks, a filler background, the bottom navigation row,
 * radio and toggle buttons, and the one config-writing path. Subclasses call fill() and then nav()
 * at the start of build(), so their later set() calls overwrite the filler. save() writes a YAML
 * key, reloads the whole plugin and returns true only when the write worked and the reload
 * reported no errors.
 */
package io.github.zalmevia.darikchatmanager.menu;

import io.github.zalmevia.darikchatmanager.DarikChatManager;
import io.github.zalmevia.darikchatmanager.config.ConfigProblem;
import io.github.zalmevia.darikchatmanager.config.Messages;
import io.github.zalmevia.darikchatmanager.config.YamlEditor;
import io.github.zalmevia.darikchatmanager.config.YamlFiles;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Helpers compartidos por todos los menús.
 */
public abstract class BaseMenu extends Menu {

    /**
     * Fetched from the singleton at construction; m supplies every label, lore line and chat
     * message.
     */
    protected final DarikChatManager plugin;
    protected final Messages m;
    /**
     * Kept so fill() and nav() know the slot count; nav() treats the last nine slots as a full
     * row.
     */
    protected final int size;

    BaseMenu(Player viewer, int size, String title) {
        super(viewer, size, title);
        this.plugin = DarikChatManager.get();
        this.m = plugin.messages();
        this.size = size;
    }

    /** Los títulos se leen de los mensajes, como todo lo demás. */
    static String title(String key, Object... pairs) {
        // Static so subclasses can resolve the title inside their super(...) call, before any
        // fields exist.
        return DarikChatManager.get().messages().get(key, pairs);
    }

    /**
     * Full rights for editing config; most write buttons depend on this check.
     */
    boolean admin() {
        return viewer.hasPermission("dcm.admin");
    }

    /** Permiso granular del jugador sobre una función concreta. */
    boolean can(String command) {
        return viewer.hasPermission("dcm.command." + command);
    }

    /**
     * Every slot gets filler, so empty spaces are never left open.
     */
    void fill() {
        for (int i = 0; i < size; i++) set(i, Items.filler());
    }

    /**
     * Última fila: volver (o cerrar si no hay menú anterior), ayuda y (para quien no administra)
     * un recordatorio de solo lectura.
     * {@code backName} rellena el marcador «menu» del botón volver; {@code help} son las líneas del libro.
     */
    void nav(String backName, Supplier<Menu> back, List<String> help, boolean showReadonly) {
        // Start of the last row. Example: size 54 gives 45, with back or close at 45, help at 46
        // and the view-only marker at 53.
        int navStart = size - 9;
        for (int i = 0; i < 9; i++) set(navStart + i, Items.filler());
        // A null supplier means there is no parent, so the button closes instead. The cast selects
        // the set overload that takes a Runnable.
        if (back == null) {
            set(navStart, Items.make("BARRIER", m.get("menu.close"),
                    m.list("menu.close_lore")), (Runnable) this::close);
        } else {
            set(navStart, Items.make("OAK_DOOR", m.get("menu.back"),
                    m.list("menu.back_lore", "menu", backName)), () -> back.get().open());
        }

        // Copied so the caller's help list is not modified; a blank line separates it from the
        // shared help lines.
        List<String> lore = new ArrayList<>(help);
        lore.add("");
        lore.addAll(m.list("menu.help_common"));
        set(navStart + 1, Items.make("BOOK", m.get("menu.help_title"), lore));

        // The marker only appears for viewers without dcm.admin, and only when the caller asks for
        // it.
        if (showReadonly && !admin()) {
            set(navStart + 8, Items.make("ENDER_EYE", m.get("menu.view_only"),
                    m.list("menu.view_only_lore")));
        }
    }

    /** Botón de elección (radio): resalta la opción actual. */
    ItemStack option(boolean chosen, String name, List<String> lore) {
        // By default, permission to change is dcm.admin and the denial text is menu.only_admin.
        return option(chosen, name, lore, admin(), "menu.only_admin");
    }

    /** Variante para jugadores con permiso granular: dice por qué no se puede tocar. */
    ItemStack option(boolean chosen, String name, List<String> lore, boolean allowed, String deniedKey) {
        // The hint line favours chosen over allowed, so the current option reads as chosen even
        // for viewers who cannot change it.
        List<String> full = new ArrayList<>(lore);
        full.add("");
        full.add(chosen ? m.get("menu.chosen")
                : allowed ? m.get("menu.click_choose")
                : m.get(deniedKey));
        return Items.make(chosen ? "LIME_DYE" : "GRAY_DYE",
                (chosen ? "§a" : "§7") + name, full, 1, chosen);
    }

    /** Botón interruptor: el material y el color dicen activo o no, de un vistazo. */
    ItemStack toggle(String material, boolean on, String name, List<String> lore) {
        return toggle(material, on, name, lore, admin(), "menu.only_admin");
    }

    /**
     * Appends the current yes/no value and either the turn-on/turn-off hint or the denial message.
     * The name is green bold when on and gray bold when off.
     */
    ItemStack toggle(String material, boolean on, String name, List<String> lore, boolean allowed, String deniedKey) {
        List<String> full = new ArrayList<>(lore);
        full.add("");
        full.add(m.get("menu.now", "value", m.yesNo(on)));
        full.add(allowed ? m.get(on ? "menu.click_turn_off" : "menu.click_turn_on")
                : m.get(deniedKey));
        return Items.make(material, (on ? "§a§l" : "§7§l") + name, full, 1, false);
    }

    /** Escribe en el archivo, vuelve a cargar y muestra los errores. Devuelve si todo fue bien. */
    boolean save(String file, String path, Object value) {
        // Non-admins never write, and get no message here.
        if (!admin()) return false;
        try {
            // A false return and a thrown exception both produce the same save-failed message and
            // a false result.
            if (!YamlEditor.set(YamlFiles.file(file), path, value)) {
                m.send(viewer, "menu.save_failed", "file", file, "key", path);
                return false;
            }
        } catch (Exception ex) {
            m.send(viewer, "menu.save_failed", "file", file, "key", path);
            return false;
        }
        // The plugin is reloaded after every write. Errors are reported to the viewer and false is
        // returned, but the value has already been written to the file.
        List<ConfigProblem> problems = plugin.reload();
        if (ConfigProblem.hasErrors(problems)) {
            plugin.report(viewer, problems);
            return false;
        }
        return true;
    }
}
