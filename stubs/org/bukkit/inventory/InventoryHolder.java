// Stand-in for the Bukkit API: the owner of an inventory (the plug-in passes null).
package org.bukkit.inventory;

public interface InventoryHolder {
}
