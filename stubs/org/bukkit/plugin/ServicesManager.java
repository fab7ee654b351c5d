// Stand-in for the Bukkit API: providers of a service, the highest priority one answering load().
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;

public class ServicesManager {
    private final List<Object[]> registrations = new ArrayList<>();

    /**
     * No ServiceRegisterEvent is called here, unlike Bukkit, which calls one for each
     * registration.
     */
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        registrations.add(new Object[] {service, provider, plugin, priority});
    }

    public <T> T load(Class<T> service) {
        Object[] best = null;
        for (Object[] registration : registrations) {
            if (registration[0] == service && (best == null
                    || ((ServicePriority) registration[3]).compareTo((ServicePriority) best[3]) > 0)) {
                best = registration;
            }
        }
        return best == null ? null : service.cast(best[1]);
    }

    public void unregisterAll(Plugin plugin) {
        registrations.removeIf(registration -> registration[2] == plugin);
    }
}
