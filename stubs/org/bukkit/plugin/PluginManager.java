// Stand-in for the Bukkit API: plug-ins by name, and the event bus that calls @EventHandler methods
// by event type in priority order.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Consumer<String> log;

    private static final class Handler {
        final Listener listener;
        final Method method;
        final EventHandler annotation;
        final Plugin plugin;

        Handler(Listener listener, Method method, Plugin plugin) {
            this.listener = listener;
            this.method = method;
            this.annotation = method.getAnnotation(EventHandler.class);
            this.plugin = plugin;
        }
    }

    public PluginManager(Consumer<String> log) {
        this.log = log;
    }

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are scanned here, while Bukkit also
        // takes inherited public ones. Bukkit also throws when the plug-in is not enabled, which
        // is not checked here.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(listener, method, plugin));
            }
        }
    }

    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) {
                matching.add(handler);
            }
        }
        matching.sort(Comparator.comparing(handler -> handler.annotation.priority()));
        for (Handler handler : matching) {
            if (handler.annotation.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                log.accept("Could not pass event " + event.getEventName() + " to " + handler.plugin.getName() + ": " + cause);
                cause.printStackTrace();
            }
        }
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin && !plugin.isEnabled()) {
            ((JavaPlugin) plugin).setEnabled(true);
        }
    }

    /** Calls onDisable, then drops the plug-in's tasks, listeners and services, as the server does. */
    public void disablePlugin(Plugin plugin) {
        if (plugin instanceof JavaPlugin && plugin.isEnabled()) {
            ((JavaPlugin) plugin).setEnabled(false);
            Bukkit.getScheduler().cancelTasks(plugin);
            handlers.removeIf(handler -> handler.plugin == plugin);
            Bukkit.getServer().getServicesManager().unregisterAll(plugin);
        }
    }
}
