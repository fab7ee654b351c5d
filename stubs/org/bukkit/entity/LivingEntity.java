// Stand-in for the Bukkit API.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
    /** The player who dealt the killing blow, or null. */
    Player getKiller();
}
