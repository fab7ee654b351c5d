package com.ixlevia.economy;

/**
 * Enum for different job task types that can be tracked
 */
public enum JobTaskType {
    /**
     * Declaration order fixes each ordinal, so reordering changes ordinal() and the order of
     * values().
     */
    BREAK,    // Blocks broken
    PLACE,    // Blocks placed
    KILL,     // Entities killed
    HARVEST,  // Crops harvested
    CRAFT,    // Items crafted
    FISH,     // Items fished
    ENCHANT,  // Items enchanted
    BREW      // Potions brewed
}
