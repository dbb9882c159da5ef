/* Stand-in for the server API (Bukkit): not the real server, only what the plug-in calls. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Plug-ins by name and the @EventHandler methods of registered listeners. */
public class PluginManager
{
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {}

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public void addPlugin(String name, Plugin plugin) { plugins.put(name, plugin); }
    public Plugin getPlugin(String name) { return plugins.get(name); }
    /**
     * True for any added name, even when that plug-in is disabled; Bukkit also needs the plug-in
     * to be enabled.
     */
    public boolean isPluginEnabled(String name) { return plugins.containsKey(name); }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getDeclaredMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            if (info == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, info));
        }
    }

    /** Calls every handler whose event type fits, from LOWEST to MONITOR priority. */
    public void callEvent(Event event) {
        List<Handler> fitting = new ArrayList<>();
        // Matching by isInstance lets a handler that takes Event get every event, whereas Bukkit
        // cannot register a handler for Event itself.
        for (Handler h : handlers) if (h.method.getParameterTypes()[0].isInstance(event)) fitting.add(h);
        fitting.sort(Comparator.comparing(h -> h.info.priority()));
        for (Handler h : fitting) {
            if (h.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException e) {
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin.getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void unregister(Plugin plugin) { handlers.removeIf(h -> h.plugin == plugin); }
}
