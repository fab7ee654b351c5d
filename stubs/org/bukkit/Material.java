// Stand-in for the Bukkit API: the screen items the plug-in draws and a few blocks, crops and fish.
package org.bukkit;

import java.util.Locale;

public enum Material {
    // screen items
    ARROW, BARRIER, BLACK_STAINED_GLASS_PANE, BOOK, CHEST, DIAMOND_PICKAXE, EMERALD, GOLD_BLOCK,
    GOLD_INGOT, GOLD_NUGGET, HOPPER, PAPER, PLAYER_HEAD, REDSTONE,
    // blocks and crops
    STONE, COBBLESTONE, DIRT, COAL_ORE, IRON_ORE, DIAMOND_ORE, OAK_LOG, BIRCH_LOG, WHEAT, CARROTS,
    POTATOES, SWEET_BERRY_BUSH,
    // fishing catches
    COD, SALMON, TROPICAL_FISH, PUFFERFISH, NAME_TAG;

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }
}
