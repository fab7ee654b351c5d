// Stand-in for the Bukkit API: the server as the plug-in sees it; standin.ConsoleServer implements it.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public interface Server {
    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    BukkitScheduler getScheduler();

    ScoreboardManager getScoreboardManager();

    Collection<? extends Player> getOnlinePlayers();

    /**
     * Bukkit marks this lookup by name as deprecated; here it carries no such mark.
     */
    OfflinePlayer getOfflinePlayer(String name);

    OfflinePlayer getOfflinePlayer(UUID uuid);

    Inventory createInventory(InventoryHolder owner, int size, String title);

    String getIp();

    int getPort();
}
