package com.ixlevia.economy.models;

import com.ixlevia.economy.YLEconomy;
import com.ixlevia.economy.YLEconomyProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Class managing the plugin's banking system.
 */
public class Bank {
    // Bank system singleton instance
    private static Bank instance;
    
    // Constants
    public static final String BANK_DATA_FOLDER = "bank";
    public static final String ACCOUNTS_FILE = "accounts.yml";
    public static final String ACCOUNT_TYPES_FILE = "accountTypes.yml";
    
    // Class fields
    private YLEconomy plugin;
    /**
     * When the bank is disabled the constructor returns early, so this stays false, the rate and
     * interval stay 0, the data folder stays null and no accounts are loaded.
     */
    private boolean enabled;
    private double interestRate; // Base interest rate per interval (0.01 = 1%)
    private long interestInterval; // Interest application interval (ms)
    private File bankDataFolder;
    private List<BankAccountType> accountTypes;
    private Map<UUID, BankAccount> accounts;
    private YLEconomyProvider economyProvider;
    
    /**
     * Gets the bank system instance.
     * @return Bank instance
     */
    public static Bank getInstance() {
        // This is null until initialize runs, and BankAccount.applyInterest reads the interval
        // through it, so interest cannot be applied before then.
        return instance;
    }
    
    /**
     * Initializes the bank system.
     * @param plugin Main plugin instance
     * @return Bank system instance
     */
    public static Bank initialize(YLEconomy plugin) {
        // Only the first call builds the instance; later calls return it unchanged, even when
        // passed another plugin instance.
        if (instance == null) {
            instance = new Bank(plugin);
        }
        return instance;
    }
    
    /**
     * Class constructor.
     * @param plugin Main plugin instance
     */
    private Bank(YLEconomy plugin) {
        this.plugin = plugin;
        this.accountTypes = new ArrayList<>();
        this.accounts = new HashMap<>();
        this.economyProvider = plugin.getEconomyProvider();
        
        // Check if bank is enabled in config
        FileConfiguration config = plugin.getConfig();
        this.enabled = config.getBoolean("bank.enabled", false);
        
        if (!enabled) {
            plugin.getLogger().info("Bank system disabled.");
            return;
        }
        
        // Initialize data folder
        this.bankDataFolder = new File(plugin.getDataFolder(), BANK_DATA_FOLDER);
        if (!bankDataFolder.exists()) {
            bankDataFolder.mkdirs();
        }
        
        // Load configurations
        this.interestRate = config.getDouble("bank.interest.rate", 0.5) / 100.0; // Convert percentage to decimal
        
        // Read the interval from config and convert it to milliseconds
        long intervalMinutes = config.getLong("bank.interest.interval", 1440); // Default: 24 hours in minutes
        // The rate read above is a percentage, so the default 0.5 becomes 0.005 per interval. The
        // interval is in minutes, so the default 1440 becomes 1440 * 60 * 1000 = 86,400,000 ms.
        this.interestInterval = intervalMinutes * 60 * 1000; // Convert minutes to milliseconds (1 minute = 60,000 ms)
        
        // Load account types
        loadAccountTypes();
        
        // Load saved accounts
        loadAccounts();
        
        // Show information with consistent formatting for interest rate
        String interestRateFormatted = String.format("%.2f", this.interestRate * 100.0);
        plugin.getLogger().info("Bank system enabled. Interest rate: " + interestRateFormatted + "%, Interval: " + intervalMinutes + " minutes");
    }
    
    /**
     * Loads account types from config.
     */
    private void loadAccountTypes() {
        // This must run before loadAccounts, which resolves each saved type id against this list.
        accountTypes.clear();
        
        FileConfiguration config = plugin.getConfig();
        ConfigurationSection accountTypesSection = config.getConfigurationSection("bank.accountTypes");
        
        if (accountTypesSection == null) {
            createDefaultAccountTypes();
            return;
        }
        
        // Insertion order sets the tiers: getDefaultAccountType takes the first entry and
        // getNextAccountType takes the next index.
        for (String id : accountTypesSection.getKeys(false)) {
            ConfigurationSection typeSection = accountTypesSection.getConfigurationSection(id);
            if (typeSection == null) continue;
            
            // Missing fields fall back to these values: name to the id, maxBalance to -1 (no cap),
            // multiplier to 1.0 and cost to 0.
            String name = typeSection.getString("name", id);
            double maxBalance = typeSection.getDouble("maxBalance", -1.0);
            double interestMultiplier = typeSection.getDouble("interestMultiplier", 1.0);
            double cost = typeSection.getDouble("cost", 0.0);
            
            BankAccountType type = new BankAccountType(id, name, maxBalance, interestMultiplier, cost);
            accountTypes.add(type);
        }
        
        // The built-in types are used both when the section is absent and when it holds no usable
        // subsection, so the list is never empty after loading.
        if (accountTypes.isEmpty()) {
            createDefaultAccountTypes();
        }
    }
    
    /**
     * Creates default account types.
     */
    private void createDefaultAccountTypes() {
        // Basic Account
        accountTypes.add(new BankAccountType("basic", "Basic Account", 1000.0, 1.0, 0.0));
        
        // Silver Account
        accountTypes.add(new BankAccountType("silver", "Silver Account", 10000.0, 1.2, 500.0));
        
        // Gold Account
        accountTypes.add(new BankAccountType("gold", "Gold Account", 100000.0, 1.5, 5000.0));
        
        // Diamond Account
        accountTypes.add(new BankAccountType("diamond", "Diamond Account", -1.0, 2.0, 50000.0));
    }
    
    /**
     * Loads saved accounts from data folder.
     */
    private void loadAccounts() {
        if (!enabled) return;
        
        if (bankDataFolder == null) {
            // Don't log warning, if it's normal for bank features to be disabled and there are no bank data
            return;
        }
        
        File accountsFile = new File(bankDataFolder, ACCOUNTS_FILE);
        if (!accountsFile.exists()) {
            // Don't log warning, if bank data files are not found
            return;
        }
        
        YamlConfiguration accountsConfig = YamlConfiguration.loadConfiguration(accountsFile);
        
        // Each top-level key must be a player UUID. Bad keys are logged and skipped, and the
        // remaining accounts still load.
        for (String uuidStr : accountsConfig.getKeys(false)) {
            try {
                UUID playerUUID = UUID.fromString(uuidStr);
                ConfigurationSection accountSection = accountsConfig.getConfigurationSection(uuidStr);
                if (accountSection == null) continue;
                
                // An id that is no longer among the loaded types falls back to the first type.
                String accountTypeId = accountSection.getString("accountType", "basic");
                BankAccountType accountType = getAccountType(accountTypeId);
                
                if (accountType == null) {
                    accountType = getDefaultAccountType();
                }
                
                // A missing lastInterestTime defaults to the load time, which restarts that
                // account's interval.
                BankAccount account = new BankAccount(playerUUID, accountType);
                
                // Restore lastInterestTime
                account.setLastInterestTime(accountSection.getLong("lastInterestTime", System.currentTimeMillis()));
                
                // Restore initialBalanceSet
                if (accountSection.contains("initialBalanceSet")) {
                    account.setInitialBalanceSet(accountSection.getBoolean("initialBalanceSet", false));
                }
                
                // Restore balances
                ConfigurationSection balancesSection = accountSection.getConfigurationSection("balances");
                if (balancesSection != null) {
                    for (String currency : balancesSection.getKeys(false)) {
                        double balance = balancesSection.getDouble(currency, 0.0);
                        // Saved balances of zero or below are skipped, which keeps the map
                        // positive-only, as setBalance does.
                        if (balance > 0) {
                            account.setBalance(currency, balance);
                        }
                    }
                }
                
                accounts.put(playerUUID, account);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid UUID: " + uuidStr);
            }
        }
        
        plugin.getLogger().info(accounts.size() + " bank accounts loaded.");
    }
    
    /**
     * Saves bank accounts to data folder.
     */
    public void saveAccounts() {
        if (!enabled || bankDataFolder == null) return;
        
        // The whole file is rebuilt from memory, so a currency removed from an account (balance
        // reached 0) no longer appears in it.
        File accountsFile = new File(bankDataFolder, ACCOUNTS_FILE);
        YamlConfiguration accountsConfig = new YamlConfiguration();
        
        for (Map.Entry<UUID, BankAccount> entry : accounts.entrySet()) {
            UUID playerUUID = entry.getKey();
            BankAccount account = entry.getValue();
            
            String path = playerUUID.toString();
            
            // Account type
            accountsConfig.set(path + ".accountType", account.getAccountType().getId());
            
            // Last interest time
            accountsConfig.set(path + ".lastInterestTime", account.getLastInterestTime());
            
            // Initial balance set flag
            accountsConfig.set(path + ".initialBalanceSet", account.hasSetInitialBalance());
            
            // Balances
            Map<String, Double> balances = account.getAllBalances();
            for (Map.Entry<String, Double> balanceEntry : balances.entrySet()) {
                String currency = balanceEntry.getKey();
                double balance = balanceEntry.getValue();
                
                accountsConfig.set(path + ".balances." + currency, balance);
            }
        }
        
        try {
            accountsConfig.save(accountsFile);
            plugin.getLogger().info(accounts.size() + " bank accounts saved.");
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save bank accounts: " + e.getMessage());
        }
    }
    
    /**
     * Returns the bank account type with the specified ID.
     * @param id Account type ID
     * @return Account type or null if not found
     */
    public BankAccountType getAccountType(String id) {
        // Ids match case-sensitively.
        for (BankAccountType type : accountTypes) {
            if (type.getId().equals(id)) {
                return type;
            }
        }
        return null;
    }
    
    /**
     * Returns the default bank account type.
     * @return Default account type
     */
    public BankAccountType getDefaultAccountType() {
        // This is the first loaded type: either the first configured one or "basic" when the
        // built-in types are used.
        if (accountTypes.isEmpty()) return null;
        return accountTypes.get(0);
    }
    
    /**
     * Returns or creates a bank account for the specified player.
     * @param playerUUID Player UUID
     * @return Player's bank account, or null if the bank is disabled
     */
    public BankAccount getAccount(UUID playerUUID) {
        if (!enabled) return null;
        
        BankAccount account = accounts.get(playerUUID);
        // Accounts are created on first access and kept only in memory until a later save.
        if (account == null) {
            // Create new account with default type
            account = new BankAccount(playerUUID, getDefaultAccountType());
            accounts.put(playerUUID, account);
        }
        return account;
    }
    
    /**
     * Checks if the bank system is enabled.
     * @return True if bank is enabled
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Returns the base interest rate applied per interval.
     * @return Interest rate (0.01 = 1%)
     */
    public double getInterestRate() {
        return interestRate;
    }
    
    /**
     * Returns the interest application interval (in minutes).
     * @return Interval in minutes
     */
    public long getInterestInterval() {
        // Integer division, so any remainder below one minute is dropped.
        return interestInterval / 60000; // Convert milliseconds to minutes
    }
    
    /**
     * Returns the raw interest application interval (in milliseconds).
     * @return Interval in milliseconds
     */
    public long getRawInterestInterval() {
        return interestInterval;
    }
    
    /**
     * Applies interest to all bank accounts.
     * @return Number of accounts that received interest
     */
    public int applyInterest() {
        int count = 0;
        // A call adds at most one interval's interest per account, however many intervals have
        // passed.
        for (BankAccount account : accounts.values()) {
            if (account.applyInterest(interestRate)) {
                count++;
            }
        }
        
        // Save accounts after applying interest
        if (count > 0) {
            // The file is written only when at least one account earned interest.
            saveAccounts();
        }
        
        return count;
    }
    
    /**
     * Oyuncunun parasını banka hesabına yatırır.
     */
    public boolean deposit(OfflinePlayer player, String currency, double amount) {
        // The order matters here. Money is taken from the Vault balance first and refunded if the
        // bank account rejects the deposit, for example when the type's max balance would be
        // exceeded.
        if (!enabled || amount <= 0) return false;
        
        // Vault üzerinden oyuncudan para çek
        EconomyResponse response = economyProvider.withdrawPlayer(player, amount);
        boolean success = response.transactionSuccess();
        
        if (success) {
            // Banka hesabına para yatır
            BankAccount account = getAccount(player.getUniqueId());
            success = account.deposit(currency, amount);
            
            if (success) {
                saveAccounts();
            } else {
                // Hata durumunda parayı geri ver
                economyProvider.depositPlayer(player, amount);
            }
        }
        
        return success;
    }
    
    /**
     * Banka hesabından oyuncuya para çeker.
     */
    public boolean withdraw(OfflinePlayer player, String currency, double amount) {
        if (!enabled || amount <= 0) return false;
        
        // Banka hesabından para kontrolü
        BankAccount account = getAccount(player.getUniqueId());
        // The bank balance is checked and reduced before paying out, so a failed bank withdrawal
        // never touches the Vault balance.
        boolean success = account.withdraw(currency, amount);
        
        if (success) {
            // Vault üzerinden oyuncuya para ver
            economyProvider.depositPlayer(player, amount);
            saveAccounts();
        }
        
        return success;
    }
    
    /**
     * Tasarruf hesabı türünü yükseltir.
     */
    public boolean upgradeAccount(OfflinePlayer player, String newAccountTypeId) {
        if (!enabled) return false;
        
        // Hesap türünü al
        BankAccountType newType = getAccountType(newAccountTypeId);
        if (newType == null) return false;
        
        BankAccount account = getAccount(player.getUniqueId());
        BankAccountType currentType = account.getAccountType();
        
        // Zaten aynı türde mi kontrol et
        if (currentType.getId().equals(newType.getId())) {
            return false;
        }
        
        double cost = newType.getCost();
        
        // Ücret varsa ve yeterli bakiye yoksa
        if (cost > 0 && !economyProvider.has(player, cost)) {
            return false;
        }
        
        // Ücreti kes
        if (cost > 0) {
            EconomyResponse response = economyProvider.withdrawPlayer(player, cost);
            if (!response.transactionSuccess()) {
                return false;
            }
        }
        
        // Hesabı güncelle
        account.setAccountType(newType);
        saveAccounts();
        return true;
    }
    
    /**
     * Geçerli hesap türünden bir sonraki seviyeyi döndürür.
     */
    public BankAccountType getNextAccountType(BankAccountType currentType) {
        // Tier order is the list order from loadAccountTypes. The method returns null for the last
        // tier and for an id that is not in the list.
        int currentIndex = -1;
        
        for (int i = 0; i < accountTypes.size(); i++) {
            if (accountTypes.get(i).getId().equals(currentType.getId())) {
                currentIndex = i;
                break;
            }
        }
        
        // Bulunamadı ya da son seviyede
        if (currentIndex == -1 || currentIndex == accountTypes.size() - 1) {
            return null;
        }
        
        return accountTypes.get(currentIndex + 1);
    }
    
    /**
     * Hesabı sıfırlar (admin komutu)
     */
    public boolean resetAccount(UUID playerUUID) {
        // getAccount creates a missing account, so this returns false only when the bank is
        // disabled.
        BankAccount account = getAccount(playerUUID);
        if (account == null) return false;
        
        // Hesap türünü varsayılana döndür
        account.setAccountType(getDefaultAccountType());
        
        // Tüm bakiyeleri sıfırla (sıfırlanan bakiye haritadan silindiği için kopya üzerinde dön)
        for (String currency : account.getCurrencies()) {
            // Setting 0 removes the key. getCurrencies returns an array, so the map can change
            // during this loop.
            account.setBalance(currency, 0);
        }
        
        // Yeni zamanlayıcı başlat
        account.setLastInterestTime(System.currentTimeMillis());
        
        saveAccounts();
        return true;
    }
    
    /**
     * Hesap türü ID'lerinin listesini döndürür.
     */
    public String[] getAccountTypeNames() {
        String[] names = new String[accountTypes.size()];
        for (int i = 0; i < accountTypes.size(); i++) {
            names[i] = accountTypes.get(i).getId();
        }
        return names;
    }
    
    /**
     * Bir oyuncunun banka hesap türünü ayarlar (admin komutu)
     */
    public boolean setAccountType(UUID playerUUID, BankAccountType newType) {
        // This is null only when the bank is disabled.
        BankAccount account = getAccount(playerUUID);
        if (account == null) {
            account = new BankAccount(playerUUID, newType);
            accounts.put(playerUUID, account);
        } else {
            account.setAccountType(newType);
        }
        saveAccounts();
        return true;
    }
    
    /**
     * Bir oyuncunun banka hesabını kaydeder.
     * 
     * @param account Kaydedilecek banka hesabı
     * @return Kaydetme başarılı olduysa true
     */
    public boolean saveAccount(BankAccount account) {
        // Unlike saveAccounts, this reloads the file and rewrites only this player's section,
        // leaving the other entries as stored.
        if (!enabled || bankDataFolder == null || account == null) return false;
        
        File accountsFile = new File(bankDataFolder, ACCOUNTS_FILE);
        YamlConfiguration accountsConfig;
        
        if (accountsFile.exists()) {
            accountsConfig = YamlConfiguration.loadConfiguration(accountsFile);
        } else {
            accountsConfig = new YamlConfiguration();
        }
        
        UUID playerUUID = account.getPlayerUUID();
        
        // Null UUID kontrolü
        if (playerUUID == null) {
            plugin.getLogger().warning("Cannot save account with null UUID");
            return false;
        }
        
        String path = playerUUID.toString();
        
        // Account type
        accountsConfig.set(path + ".accountType", account.getAccountType().getId());
        
        // Last interest time
        accountsConfig.set(path + ".lastInterestTime", account.getLastInterestTime());
        
        // Initial balance set flag
        accountsConfig.set(path + ".initialBalanceSet", account.hasSetInitialBalance());
        
        // Balances: the stored ones are replaced, so a currency removed from the account (merged
        // or emptied) leaves the file too
        accountsConfig.set(path + ".balances", null);
        Map<String, Double> balances = account.getAllBalances();
        for (Map.Entry<String, Double> balanceEntry : balances.entrySet()) {
            String currency = balanceEntry.getKey();
            double balance = balanceEntry.getValue();
            
            accountsConfig.set(path + ".balances." + currency, balance);
        }
        
        try {
            accountsConfig.save(accountsFile);
            plugin.getLogger().info("Saved bank account for " + playerUUID);
            return true;
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save bank account for " + playerUUID + ": " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Moves any "Young Lion Minecoin" balance into the "YLM" balance and saves the account if it changed.
     * 
     * @param account The account to check
     * @return True if the account's balances were changed
     */
    public boolean standardizeCurrencies(BankAccount account) {
        if (account == null) return false;
        boolean changed = false;
        
        // getBalance returns 0 for a missing currency, and balances are positive-only, so 0 means
        // absent. For example, YLM 100 with the old name at 50 leaves YLM 150 and no old entry.
        double ylmBalance = account.getBalance("YLM");
        double ixleViaBalance = account.getBalance("Young Lion Minecoin");
        
        // Eğer iki para birimi de varsa
        if (ylmBalance > 0 && ixleViaBalance > 0) {
            // İki bakiyeyi birleştir
            double totalBalance = ylmBalance + ixleViaBalance;
            
            // YLM'yi ayarla
            account.setBalance("YLM", totalBalance);
            
            // Eski para birimini artık kullanmıyoruz
            account.setBalance("Young Lion Minecoin", 0);
            
            plugin.getLogger().info("Merged currencies for " + account.getPlayerUUID() + 
                                  ": YLM(" + ylmBalance + ") + Young Lion Minecoin(" + ixleViaBalance + 
                                  ") = " + totalBalance);
            changed = true;
        } 
        // Sadece eski para birimi varsa, YLM'ye dönüştür
        else if (ylmBalance == 0 && ixleViaBalance > 0) {
            account.setBalance("YLM", ixleViaBalance);
            account.setBalance("Young Lion Minecoin", 0);
            
            plugin.getLogger().info("Transferred Young Lion Minecoin to YLM for " + account.getPlayerUUID() + 
                                  ": " + ixleViaBalance);
            changed = true;
        }
        
        // Each changed account triggers its own file read and write through saveAccount.
        if (changed) {
            // Değişiklikleri kaydet
            saveAccount(account);
        }
        
        return changed;
    }
    
    /**
     * Standardizes all bank accounts.
     * 
     * @return Number of accounts changed
     */
    public int standardizeAllCurrencies() {
        if (!enabled) return 0;
        
        int count = 0;
        for (BankAccount account : accounts.values()) {
            if (standardizeCurrencies(account)) {
                count++;
            }
        }
        
        if (count > 0) {
            plugin.getLogger().info("Standardized currencies for " + count + " bank accounts.");
        }
        return count;
    }
}
