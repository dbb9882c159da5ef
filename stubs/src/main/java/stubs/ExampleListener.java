/*
 * Stand-in for another plug-in on the server: an example add-on that listens to the plug-in's
 * ChatModerationEvent and calls its public API (DarikChatManagerAPI). It is built apart from the
 * plug-in, so it reaches both by name, as a loaded add-on would through the server's class loader.
 */
package stubs;

import java.lang.reflect.Method;
import java.util.UUID;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public final class ExampleListener implements Listener
{
    /** The player whose moderated messages the add-on lets through (cancels the event), or null. */
    static volatile String allow;
    private static ClassLoader plugins;

    static void register(Server server, Plugin plugin) {
        plugins = plugin.getClass().getClassLoader();
        server.getPluginManager().registerEvents(new ExampleListener(), plugin);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onModeration(Event event) throws Exception {
        if (!event.getEventName().equals("ChatModerationEvent")) return;
        Player player = (Player) call(event, "getPlayer");
        System.out.println("[example add-on] " + event.getEventName() + ": player=" + player.getName()
                + " source=" + call(event, "getSource") + " category=" + call(event, "getCategory")
                + " action=" + call(event, "getAction") + " strike=" + call(event, "isStrike")
                + " watchOnly=" + call(event, "isWatchOnly") + " message=" + call(event, "getOriginalMessage"));
        if (player.getName().equalsIgnoreCase(allow)) {
            ((Cancellable) event).setCancelled(true);
            System.out.println("[example add-on] cancelled: the message goes through");
        }
    }

    /** The API's answers for a player and, when given, a message. */
    static String api(UUID player, String message) throws Exception {
        Class<?> api = Class.forName("io.github.zalmevia.darikchatmanager.api.DarikChatManagerAPI", true, plugins);
        String out = "isMuted=" + api.getMethod("isMuted", UUID.class).invoke(null, player)
                + " getMuteLeft=" + api.getMethod("getMuteLeft", UUID.class).invoke(null, player)
                + " getStrikes=" + api.getMethod("getStrikes", UUID.class).invoke(null, player);
        if (!message.isEmpty()) out += " findCategories=" + api.getMethod("findCategories", String.class).invoke(null, message);
        return out;
    }

    private static Object call(Object target, String name) throws Exception {
        Method m = target.getClass().getMethod(name);
        return m.invoke(target);
    }
}
