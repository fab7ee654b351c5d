package com.ixlevia.economy;

import com.ixlevia.economy.models.Transaction.TransactionType;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class YLEconomyProvider implements Economy {

    private final YLEconomy plugin;
    private final File dataFolder;
    /**
     * Grouping with two fixed decimals, so 1234.5 becomes "1,234.50" and 0 becomes "0.00".
     */
    private final DecimalFormat moneyFormat = new DecimalFormat("#,##0.00");
    private final Map<String, CurrencyInfo> currencies = new HashMap<>();
    private String defaultCurrency;

    public YLEconomyProvider() {
        this.plugin = YLEconomy.getInstance();
        this.dataFolder = new File(plugin.getDataFolder(), "userdata");

        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }

        // Load currencies from config
        loadCurrencies();
    }

    /**
     * Load currency configurations from the config file.
     */
    private void loadCurrencies() {
        ConfigurationSection currenciesSection = plugin.getConfig().getConfigurationSection("currencies");

        // If no multi-currency config exists, fall back to single currency config
        if (currenciesSection == null) {
            String name = plugin.getConfig().getString("currency.name", "Young Lion Minecoin");
            String singular = plugin.getConfig().getString("currency.singular", "YLM");
            String plural = plugin.getConfig().getString("currency.plural", "YLMs");
            double startingBalance = plugin.getConfig().getDouble("currency.starting-balance", 100.0);
            double maxBalance = plugin.getConfig().getDouble("currency.max-balance", -1.0);

            CurrencyInfo defaultCurrencyInfo =
                    new CurrencyInfo("ylm", name, singular, plural, startingBalance, maxBalance);

            currencies.put("ylm", defaultCurrencyInfo);
            defaultCurrency = "ylm";

            plugin.getLogger().info("Using legacy single currency configuration: " + name);
            return;
        }

        // Currencies are read once, when the provider is constructed. A later config change takes
        // effect only through a new instance.
        this.defaultCurrency = plugin.getConfig().getString("default-currency", "ylm");

        boolean foundDefault = false;

        // Load all currencies from config
        for (String currencyId : currenciesSection.getKeys(false)) {
            ConfigurationSection currencySection = currenciesSection.getConfigurationSection(currencyId);
            // Keys under "currencies" that are not sections are skipped, so they never become
            // currencies.
            if (currencySection == null)
                continue;

            String name = currencySection.getString("name", currencyId);
            String singular = currencySection.getString("singular", currencyId);
            // Missing names fall back to the id itself. The plural appends "s", so id "gem"
            // becomes "gems".
            String plural = currencySection.getString("plural", currencyId + "s");
            double startingBalance = currencySection.getDouble("starting-balance", 100.0);
            double maxBalance = currencySection.getDouble("max-balance", -1.0);

            CurrencyInfo currencyInfo =
                    new CurrencyInfo(currencyId, name, singular, plural, startingBalance, maxBalance);

            currencies.put(currencyId, currencyInfo);

            if (currencyId.equalsIgnoreCase(defaultCurrency)) {
                // The map is case-sensitive, so the default takes the key's own spelling.
                defaultCurrency = currencyId;
                foundDefault = true;
            }

            plugin.getLogger().info("Loaded currency: " + name);
        }

        // If default currency not found, use first one
        if (!foundDefault && !currencies.isEmpty()) {
            // HashMap iteration order is unspecified, so which currency becomes the fallback
            // default does not depend on its order in the config.
            defaultCurrency = currencies.keySet().iterator().next();
            plugin.getLogger().warning("Default currency not found! Using " + defaultCurrency + " as default.");
        }
    }

    /**
     * The file name follows data.save-format on every call. A player with no known name always
     * gets the UUID file. Changing the setting points lookups at different files, so balances
     * saved under the other naming are not found.
     */
    private File getPlayerFile(OfflinePlayer player) {
        String saveFormat = plugin.getConfig().getString("data.save-format", "username");

        if ("uuid".equalsIgnoreCase(saveFormat) || player.getName() == null) {
            return new File(dataFolder, player.getUniqueId().toString() + ".yml");
        } else {
            return new File(dataFolder, player.getName() + ".yml");
        }
    }

    public double getBalance(OfflinePlayer player) {
        return getBalanceByCurrency(player, defaultCurrency);
    }

    /**
     * When no stored value applies, this returns the starting balance of the currency, or of the
     * default currency if the id is unknown. It returns 0.0 only when no currencies are loaded.
     * Nothing is written here.
     */
    public double getBalanceByCurrency(OfflinePlayer player, String currencyId) {
        File file = getPlayerFile(player);
        if (!file.exists()) {
            // Return starting balance if player file doesn't exist
            CurrencyInfo currency = currencies.getOrDefault(currencyId, currencies.get(defaultCurrency));
            return currency != null ? currency.getStartingBalance() : 0.0;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);

        // Try to get the currency-specific balance
        if (config.contains("balances." + currencyId)) {
            return config.getDouble("balances." + currencyId);
        }

        // Fall back to legacy single balance
        if (config.contains("balance") && currencyId.equals(defaultCurrency)) {
            return config.getDouble("balance");
        }

        // Default to starting balance if no balance exists
        CurrencyInfo currency = currencies.getOrDefault(currencyId, currencies.get(defaultCurrency));
        return currency != null ? currency.getStartingBalance() : 0.0;
    }

    /**
     * Rewrites the whole player file on every call: loads it, updates the player metadata, sets
     * balances.<currencyId>, appends one history line, then saves. The previous value is the
     * balance the caller read through getBalanceByCurrency, so a starting or legacy balance counts.
     * Returns false when the file could not be saved.
     */
    private boolean setBalance(OfflinePlayer player, double oldBalance, double newBalance, String currencyId) {
        File file = getPlayerFile(player);
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);

        // Store player UUID and name
        if (!config.contains("player.uuid")) {
            config.set("player.uuid", player.getUniqueId().toString());
        }

        if (player.getName() != null && !config.contains("player.name")) {
            config.set("player.name", player.getName());
        }

        // Store first seen timestamp if not present
        if (!config.contains("player.first_seen")) {
            config.set("player.first_seen", LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME));
        }

        // Update last seen timestamp
        config.set("player.last_seen", LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME));

        // Set the new balance
        config.set("balances." + currencyId, newBalance);

        // Record transaction
        List<String> transactions = config.getStringList("transactions");
        // Trims the history before appending so that it holds at most 50 entries: 50 stored lines
        // become the last 49, and the new entry makes 50 again.
        if (transactions.size() >= 50) {
            // Keep only the last 49 transactions
            transactions = transactions.subList(transactions.size() - 49, transactions.size());
        }

        // An unchanged balance counts as "deposit" with a change of 0.00. For example, going from
        // 100 to 75 is stored as "<timestamp>,withdraw,25.00,100.00,75.00".
        String transactionType = oldBalance > newBalance ? "withdraw" : "deposit";
        double change = Math.abs(oldBalance - newBalance);

        transactions.add(String.format("%s,%s,%.2f,%.2f,%.2f", LocalDateTime.now().format(DateTimeFormatter.ISO_DATE_TIME),
                transactionType, change, oldBalance, newBalance));

        config.set("transactions", transactions);

        // A failed save is logged and returned, so withdraw and deposit report FAILURE when nothing
        // was written.
        try {
            config.save(file);
            return true;
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save player data for " + player.getName());
            return false;
        }
    }

    @Override
    public boolean isEnabled() {
        return plugin.isEnabled();
    }

    @Override
    public String getName() {
        return "YLEconomy";
    }

    @Override
    public boolean hasBankSupport() {
        return false; // We don't support banks in this implementation
    }

    @Override
    public int fractionalDigits() {
        return 2;
    }

    @Override
    public String format(double amount) {
        return format(amount, defaultCurrency);
    }

    /**
     * An unknown currency id formats with the default currency's names. The singular name is used
     * only when the amount is exactly 1.0. For example, 1234.5 gives "1,234.50" with the plural
     * name, and 1.001 prints "1.00" but still takes the plural name.
     */
    public String format(double amount, String currencyId) {
        CurrencyInfo currency = currencies.get(currencyId);
        if (currency == null) {
            currency = currencies.get(defaultCurrency);
        }

        String formatted = moneyFormat.format(amount);
        String currencyName = amount == 1.0 ? currency.getSingular() : currency.getPlural();

        return formatted + " " + currencyName;
    }

    @Override
    public String currencyNamePlural() {
        CurrencyInfo currency = currencies.get(defaultCurrency);
        // The "dollars" and "dollar" fallbacks apply only when the default id has no loaded
        // currency.
        return currency != null ? currency.getPlural() : "dollars";
    }

    public String currencyNamePlural(String currencyId) {
        CurrencyInfo currency = currencies.get(currencyId);
        // An unknown id gets the default currency's name rather than null.
        return currency != null ? currency.getPlural() : currencyNamePlural();
    }

    @Override
    public String currencyNameSingular() {
        CurrencyInfo currency = currencies.get(defaultCurrency);
        return currency != null ? currency.getSingular() : "dollar";
    }

    public String currencyNameSingular(String currencyId) {
        CurrencyInfo currency = currencies.get(currencyId);
        return currency != null ? currency.getSingular() : currencyNameSingular();
    }

    @Override
    public boolean hasAccount(OfflinePlayer player) {
        // All players are considered to have an account, even if their file doesn't
        // exist yet
        return true;
    }

    @Override
    public boolean hasAccount(OfflinePlayer player, String worldName) {
        return hasAccount(player);
    }

    @Override
    public double getBalance(OfflinePlayer player, String world) {
        // We don't currently support world-specific balances
        return getBalance(player);
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return getBalance(player) >= amount;
    }

    public boolean has(OfflinePlayer player, double amount, String currencyId) {
        return getBalanceByCurrency(player, currencyId) >= amount;
    }

    @Override
    public boolean has(OfflinePlayer player, String worldName, double amount) {
        return has(player, amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        return withdrawPlayer(player, amount, defaultCurrency);
    }

    /**
     * Zero passes both checks and succeeds. Whenever the funds cover the amount, the new balance
     * is written before the transaction manager is told. A shortfall or a failed save returns FAILURE
     * with amount 0 and the unchanged balance.
     */
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount, String currencyId) {
        if (amount < 0) {
            return new EconomyResponse(0, getBalanceByCurrency(player, currencyId),
                    ResponseType.FAILURE, "Cannot withdraw negative funds");
        }

        double balance = getBalanceByCurrency(player, currencyId);

        if (balance >= amount) {
            if (!setBalance(player, balance, balance - amount, currencyId)) {
                return new EconomyResponse(0, balance, ResponseType.FAILURE, "Could not save player data");
            }

            // Record transaction if the transaction manager is enabled
            TransactionManager transactionManager = plugin.getTransactionManager();
            // External transaction recording is optional: with no manager, or a disabled one, only
            // the history line in the player file is kept.
            if (transactionManager != null && transactionManager.isEnabled()) {
                transactionManager.createTransaction(player, amount, currencyId, TransactionType.WITHDRAW, "Withdrawal");
            }

            // The response carries the amount taken and the balance left after the withdrawal.
            return new EconomyResponse(amount, balance - amount, ResponseType.SUCCESS, null);
        }

        return new EconomyResponse(0, balance, ResponseType.FAILURE, "Insufficient funds");
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, String worldName, double amount) {
        // We don't currently support world-specific balances
        return withdrawPlayer(player, amount);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        return depositPlayer(player, amount, defaultCurrency);
    }

    /**
     * Negative amounts are refused, but zero is accepted and still writes the file and a history
     * line. The balance is read and then written back with no locking, so this relies on callers
     * not running deposits for the same player concurrently.
     */
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount, String currencyId) {
        if (amount < 0) {
            return new EconomyResponse(0, getBalanceByCurrency(player, currencyId),
                    ResponseType.FAILURE, "Cannot deposit negative funds");
        }

        double balance = getBalanceByCurrency(player, currencyId);

        // Check if the currency has a max balance limit
        CurrencyInfo currency = currencies.get(currencyId);
        // A max-balance of zero or below, including the default -1, means no limit. For example,
        // with max 1000, balance 950 and a deposit of 60, the deposit is refused and the balance
        // stays 950.
        if (currency != null && currency.getMaxBalance() > 0 && balance + amount > currency.getMaxBalance()) {
            return new EconomyResponse(0, balance, ResponseType.FAILURE, "Exceeds maximum allowed balance for this currency");
        }

        if (!setBalance(player, balance, balance + amount, currencyId)) {
            return new EconomyResponse(0, balance, ResponseType.FAILURE, "Could not save player data");
        }

        // Record transaction if the transaction manager is enabled
        TransactionManager transactionManager = plugin.getTransactionManager();
        if (transactionManager != null && transactionManager.isEnabled()) {
            transactionManager.createTransaction(player, amount, currencyId, TransactionType.DEPOSIT, "Deposit");
        }

        return new EconomyResponse(amount, balance + amount, ResponseType.SUCCESS, null);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, String worldName, double amount) {
        // We don't currently support world-specific balances
        return depositPlayer(player, amount);
    }

    @Override
    public EconomyResponse createBank(String name, OfflinePlayer player) {
        // No support for banks
        return new EconomyResponse(0, 0, ResponseType.NOT_IMPLEMENTED,
                "Banks are not supported");
    }

    @Override
    public EconomyResponse deleteBank(String name) {
        // No support for banks
        return new EconomyResponse(0, 0, ResponseType.NOT_IMPLEMENTED,
                "Banks are not supported");
    }

    @Override
    public EconomyResponse bankBalance(String name) {
        // No support for banks
        return new EconomyResponse(0, 0, ResponseType.NOT_IMPLEMENTED,
                "Banks are not supported");
    }

    @Override
    public EconomyResponse bankHas(String name, double amount) {
        // No support for banks
        return new EconomyResponse(0, 0, ResponseType.NOT_IMPLEMENTED,
                "Banks are not supported");
    }

    @Override
    public EconomyResponse bankWithdraw(String name, double amount) {
        // No support for banks
        return new EconomyResponse(0, 0, ResponseType.NOT_IMPLEMENTED,
                "Banks are not supported");
    }

    @Override
    public EconomyResponse bankDeposit(String name, double amount) {
        // No support for banks
        return new EconomyResponse(0, 0, ResponseType.NOT_IMPLEMENTED,
                "Banks are not supported");
    }

    @Override
    public EconomyResponse isBankOwner(String name, OfflinePlayer player) {
        // No support for banks
        return new EconomyResponse(0, 0, ResponseType.NOT_IMPLEMENTED,
                "Banks are not supported");
    }

    @Override
    public EconomyResponse isBankMember(String name, OfflinePlayer player) {
        // No support for banks
        return new EconomyResponse(0, 0, ResponseType.NOT_IMPLEMENTED,
                "Banks are not supported");
    }

    @Override
    public List<String> getBanks() {
        // No support for banks
        return new ArrayList<>();
    }

    @Override
    public boolean createPlayerAccount(OfflinePlayer player) {
        // Create player account with starting balances for all currencies
        File file = getPlayerFile(player);

        // The file check runs once, before the loop, so every currency gets written even though
        // the first setBalance creates the file. Each currency costs its own load and save and
        // adds its own history line. An existing file is left untouched and the method still
        // returns true.
        if (!file.exists()) {
            for (String currencyId : currencies.keySet()) {
                CurrencyInfo currency = currencies.get(currencyId);
                setBalance(player, currency.getStartingBalance(), currency.getStartingBalance(), currencyId);
            }
        }

        return true;
    }

    @Override
    public boolean createPlayerAccount(OfflinePlayer player, String worldName) {
        return createPlayerAccount(player);
    }

    public List<String> getCurrencies() {
        return new ArrayList<>(currencies.keySet());
    }

    public String getDefaultCurrency() {
        return defaultCurrency;
    }

    // Player-name based overloads
    public boolean has(String playerName, double amount) {
        return has(Bukkit.getOfflinePlayer(playerName), amount);
    }

    public boolean has(String playerName, String worldName, double amount) {
        return has(Bukkit.getOfflinePlayer(playerName), worldName, amount);
    }

    public EconomyResponse depositPlayer(String playerName, double amount) {
        return depositPlayer(Bukkit.getOfflinePlayer(playerName), amount);
    }

    public EconomyResponse depositPlayer(String playerName, String worldName, double amount) {
        return depositPlayer(Bukkit.getOfflinePlayer(playerName), worldName, amount);
    }

    public double getBalance(String playerName) {
        return getBalance(Bukkit.getOfflinePlayer(playerName));
    }

    public double getBalance(String playerName, String world) {
        return getBalance(Bukkit.getOfflinePlayer(playerName), world);
    }

    public boolean createPlayerAccount(String playerName) {
        return createPlayerAccount(Bukkit.getOfflinePlayer(playerName));
    }

    public boolean createPlayerAccount(String playerName, String worldName) {
        return createPlayerAccount(Bukkit.getOfflinePlayer(playerName), worldName);
    }

    public EconomyResponse withdrawPlayer(String playerName, double amount) {
        return withdrawPlayer(Bukkit.getOfflinePlayer(playerName), amount);
    }

    public EconomyResponse withdrawPlayer(String playerName, String worldName, double amount) {
        return withdrawPlayer(Bukkit.getOfflinePlayer(playerName), worldName, amount);
    }

    public boolean hasAccount(String playerName) {
        return hasAccount(Bukkit.getOfflinePlayer(playerName));
    }

    public boolean hasAccount(String playerName, String worldName) {
        return hasAccount(Bukkit.getOfflinePlayer(playerName), worldName);
    }

    public EconomyResponse isBankOwner(String name, String playerName) {
        return isBankOwner(name, Bukkit.getOfflinePlayer(playerName));
    }

    public EconomyResponse isBankMember(String name, String playerName) {
        return isBankMember(name, Bukkit.getOfflinePlayer(playerName));
    }

    public EconomyResponse createBank(String name, String playerName) {
        return createBank(name, Bukkit.getOfflinePlayer(playerName));
    }

    /**
     * Simple API for withdraw - uses default currency
     * 
     * @param player The player to withdraw from
     * @param amount The amount to withdraw
     * @return true if successful
     */
    public boolean withdrawPlayerSimple(OfflinePlayer player, double amount) {
        return withdrawPlayerSimple(player, amount, defaultCurrency);
    }

    /**
     * Simple API for deposit - uses default currency
     * 
     * @param player The player to deposit to
     * @param amount The amount to deposit
     * @return true if successful
     */
    public boolean depositPlayerSimple(OfflinePlayer player, double amount) {
        return depositPlayerSimple(player, amount, defaultCurrency);
    }

    /**
     * Simple API for withdraw with specific currency
     * 
     * @param player     The player to withdraw from
     * @param amount     The amount to withdraw
     * @param currencyId The currency ID to use
     * @return true if successful
     */
    public boolean withdrawPlayerSimple(OfflinePlayer player, double amount, String currencyId) {
        // Only SUCCESS counts as true. The failure message in the response is dropped.
        EconomyResponse response = withdrawPlayer(player, amount, currencyId);
        return response.type == ResponseType.SUCCESS;
    }

    /**
     * Simple API for deposit with specific currency
     * 
     * @param player     The player to deposit to
     * @param amount     The amount to deposit
     * @param currencyId The currency ID to use
     * @return true if successful
     */
    public boolean depositPlayerSimple(OfflinePlayer player, double amount, String currencyId) {
        EconomyResponse response = depositPlayer(player, amount, currencyId);
        return response.type == ResponseType.SUCCESS;
    }

    /**
     * Inner class to hold currency information
     */
    private static class CurrencyInfo {
        private final String id;
        private final String name;
        private final String singular;
        private final String plural;
        private final double startingBalance;
        private final double maxBalance;

        public CurrencyInfo(String id, String name, String singular, String plural,
                double startingBalance, double maxBalance) {
            this.id = id;
            this.name = name;
            this.singular = singular;
            this.plural = plural;
            this.startingBalance = startingBalance;
            this.maxBalance = maxBalance;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getSingular() {
            return singular;
        }

        public String getPlural() {
            return plural;
        }

        public double getStartingBalance() {
            return startingBalance;
        }

        public double getMaxBalance() {
            return maxBalance;
        }
    }
}
