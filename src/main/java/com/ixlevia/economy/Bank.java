package com.ixlevia.economy;

import com.ixlevia.economy.models.BankAccount;
import com.ixlevia.economy.models.BankAccountType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;

/**
 * All state is static; objects from getInstance() hold nothing, so every instance sees the same
 * accounts and settings.
 */
public class Bank {
    private static boolean initialized = false;
    // Concurrent, because the async interest timer walks it while accounts are created on the
    // main thread.
    private static Map<UUID, BankAccount> accounts = new ConcurrentHashMap<>();
    private static List<BankAccountType> accountTypes = new ArrayList<>();
    private static double interestRate;
    private static long interestInterval;
    private static YLEconomy plugin;
    
    /**
     * Initialize the bank system
     * @param plugin The YLEconomy plugin instance
     */
    public static void initialize(YLEconomy plugin) {
        // Later calls are no-ops, so settings and account types load only once per run.
        if (initialized) return;
        
        Bank.plugin = plugin;
        
        // Load config settings
        interestRate = plugin.getConfig().getDouble("bank.interest.rate", 0.5); // Default 0.5%
        // Configured in hours, stored in milliseconds: 24 gives 86,400,000.
        interestInterval = TimeUnit.HOURS.toMillis(plugin.getConfig().getInt("bank.interest.interval", 24)); // Default 24 hours
        
        // Load account types from config
        ConfigurationSection accountTypesSection = plugin.getConfig().getConfigurationSection("bank.account-types");
        if (accountTypesSection != null) {
            for (String typeKey : accountTypesSection.getKeys(false)) {
                ConfigurationSection typeSection = accountTypesSection.getConfigurationSection(typeKey);
                if (typeSection == null) continue;
                
                    // The display name falls back to the config key when "name" is absent.
                    String name = typeSection.getString("name", typeKey);
                    double interestMultiplier = typeSection.getDouble("interest-multiplier", 1.0);
                    double maxBalance = typeSection.getDouble("max-balance", -1);
                    double fee = typeSection.getDouble("fee", 0);
                    
                    BankAccountType accountType = new BankAccountType(
                        typeKey, 
                        name, 
                        maxBalance, 
                        interestMultiplier, 
                        fee
                    );
                    // Types are kept in the order the section yields its keys; the first one
                    // becomes the default.
                    accountTypes.add(accountType);
            }
        }
        
        // If no account types were loaded, add a default one
        if (accountTypes.isEmpty()) {
            accountTypes.add(new BankAccountType("default", "Standart Hesap", -1, 1.0, 0));
        }
        
        // Start auto-save task (every 5 minutes)
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, Bank::saveAccounts, 6000, 6000);
        
        // Start interest task (check every minute)
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, Bank::applyInterest, 1200, 1200);
        
        // Set last, after types are loaded and both tasks are scheduled.
        initialized = true;
    }
    
    /**
     * Get a player's bank account, create if it doesn't exist
     */
    public static BankAccount getAccount(OfflinePlayer player) {
        // Returns null until initialize() has run.
        if (!initialized) return null;
        
        UUID uuid = player.getUniqueId();
        if (!accounts.containsKey(uuid)) {
            BankAccount newAccount = new BankAccount(uuid, getDefaultAccountType());
            accounts.put(uuid, newAccount);
        }
        
        return accounts.get(uuid);
    }
    
    /**
     * Get account type by ID
     */
    public static BankAccountType getAccountType(String id) {
        for (BankAccountType type : accountTypes) {
            // Exact, case-sensitive match on the id, not the display name.
            if (type.getId().equals(id)) {
                return type;
            }
        }
        return null;
    }
    
    /**
     * Get the default basic account type
     */
    public static BankAccountType getDefaultAccountType() {
        // Throws if called before initialization, when the list can still be empty.
        return accountTypes.get(0); // First is default in our config
    }
    
    /**
     * Get all available account types
     */
    public static List<BankAccountType> getAccountTypes() {
        // Returns a copy so callers cannot change the list; the type objects themselves are
        // shared.
        return new ArrayList<>(accountTypes);
    }
    
    /**
     * Get list of account types by level
     * Note: the level is not used; all account types are returned
     */
    public static List<BankAccountType> getAccountTypesByLevel(int level) {
        List<BankAccountType> result = new ArrayList<>();
        for (BankAccountType type : accountTypes) {
            result.add(type);
        }
        return result;
    }
    
    /**
     * Get the interest rate for display purposes
     */
    public static double getInterestRate() {
        return interestRate;
    }
    
    /**
     * Get the interest interval for display purposes
     */
    public static long getInterestInterval() {
        return interestInterval;
    }
    
    /**
     * Apply interest to all accounts
     */
    private static void applyInterest() {
        // This runs every minute, but an account is paid at most once per interest interval.
        long currentTime = System.currentTimeMillis();
        
        for (BankAccount account : accounts.values()) {
            long lastApplied = account.getLastInterestTime();
            
            // Check if enough time has passed since last interest
            if (currentTime - lastApplied < interestInterval) continue;
            
            // Calculate interest using the account's specific multiplier
            BankAccountType type = account.getAccountType();
            if (type == null) type = getDefaultAccountType();
            
            // Apply to all currencies
            for (Map.Entry<String, Double> entry : account.getBalances().entrySet()) {
                String currency = entry.getKey();
                double balance = entry.getValue();
                
                double multiplier = type.getInterestMultiplier();
                // Example: balance 1000, rate 0.5, multiplier 2 gives 1000 × 0.005 × 2 = 10.
                double interest = balance * (interestRate / 100) * multiplier;
                
                // Zero or negative balances earn nothing.
                if (interest > 0) {
                    account.deposit(currency, interest);
                }
            }
            
            // Update the last interest time
            account.setLastInterestTime(currentTime);
        }
    }
    
    /**
     * Save accounts; currently does nothing
     */
    private static void saveAccounts() {
    }
    
    /**
     * INSTANCE ACCESS METHODS FOR COMMAND CLASSES
     */
    
    public static Bank getInstance() {
        // Tries to initialize lazily; if no plugin instance is available, the returned object
        // reports isEnabled() as false.
        if (!initialized) {
            // Ensure the bank is initialized when first accessed
            if (plugin != null) {
                initialize(plugin);
            } else {
                // Try to get plugin instance if not set
                plugin = YLEconomy.getInstance();
                if (plugin != null) {
                    initialize(plugin);
                }
            }
        }
        return new Bank();
    }
    
    public boolean isEnabled() {
        return initialized;
    }
    
    /**
     * Returns null and logs a warning when the bank is not initialized; otherwise creates the
     * account with the default type on first use.
     */
    public BankAccount getAccount(UUID playerUUID) {
        if (!initialized) {
            plugin.getLogger().warning("Bank system is not initialized, but getAccount was called");
            return null;
        }
        
        // If account doesn't exist, create it
        if (!accounts.containsKey(playerUUID)) {
            BankAccount newAccount = new BankAccount(playerUUID, getDefaultAccountType());
            accounts.put(playerUUID, newAccount);
            plugin.getLogger().info("Created new bank account for player with UUID: " + playerUUID);
        }
        
        return accounts.get(playerUUID);
    }
    
    public long getRawInterestInterval() {
        // Returns the raw interval in milliseconds
        return interestInterval;
    }
    
}
