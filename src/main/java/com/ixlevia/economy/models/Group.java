package com.ixlevia.economy.models;

/**
 * Represents a group in the YL Economy plugin
 */
public class Group {
    private final String id;
    private final String displayName;
    private final String permission;
    private final double moneyMultiplier;
    private final double expMultiplier;
    private final double cooldownReduction; // 0.0-1.0 (0% to 100%)
    
    /**
     * Creates a new Group
     * 
     * @param id Group ID
     * @param displayName Group display name
     * @param permission Associated permission
     * @param moneyMultiplier Money earning multiplier (e.g. 1.5 = 50% more money)
     * @param expMultiplier Experience gain multiplier (e.g. 1.5 = 50% more exp)
     * @param cooldownReduction Cooldown reduction (0.0-1.0, e.g. 0.2 = 20% reduction)
     */
    public Group(String id, String displayName, String permission, 
            double moneyMultiplier, double expMultiplier, double cooldownReduction) {
        // Without a display name, the id must be non-empty. For example, "vip_plus" becomes "Vip
        // plus", while an empty id throws from substring.
        this.id = id;
        // Eğer display name belirtilmemişse, ID'yi büyük harfle başlatarak kullan
        this.displayName = displayName != null && !displayName.isEmpty() ? displayName : 
                          id.substring(0, 1).toUpperCase() + id.substring(1).replace("_", " ");
        this.permission = permission;
        // The multipliers are stored as given. Only cooldownReduction is clamped below, so 1.5
        // becomes 1.0 and -0.2 becomes 0.0.
        this.moneyMultiplier = moneyMultiplier;
        this.expMultiplier = expMultiplier;
        // Cooldown reduction between 0.0 and 1.0
        this.cooldownReduction = Math.max(0.0, Math.min(1.0, cooldownReduction));
    }
    
    // Getters
    public String getId() { return id; }
    public String getDisplayName() { return displayName; }
    public String getPermission() { return permission; }
    public double getMoneyMultiplier() { return moneyMultiplier; }
    public double getExpMultiplier() { return expMultiplier; }
    public double getCooldownReduction() { return cooldownReduction; }
}
