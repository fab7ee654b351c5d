// Stand-in for the Bukkit API: the entity types the plug-in names, a few mobs and the player.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public enum EntityType {
    PLAYER, ITEM, ZOMBIE, SKELETON, CREEPER, SPIDER, COW, PIG, SHEEP, COD, SALMON, TROPICAL_FISH, PUFFERFISH;

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
