/*
 * Exposes YLEconomyProvider to Vault as an Economy service and adds an action-bar balance display.
 * Every Economy method passes its arguments straight to the wrapped provider and returns its
 * result unchanged, so accounts, balances, banks and formatting all live there. showBalanceOnHud
 * reads the provider's balance and, when the Bank singleton is enabled and holds an account for
 * the player, that account's balance in the provider's default currency. It then sends one gold
 * line through the Adventure action bar, and falls back to Spigot's BungeeCord chat API by
 * reflection when that method is missing at runtime. Exceptions raised inside are logged through
 * the plugin's logger rather than passed to the caller.
 */
package com.ixlevia.economy;

import java.text.DecimalFormat;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Vault Modern desteği için sınıf
 */
public class VaultModernSupport implements Economy {
    /**
     * Wrapped provider that answers every Vault call; showBalanceOnHud also reads balances and the
     * default currency from this same instance.
     */
    private final YLEconomyProvider provider;
    /**
     * Used only for the HUD line, not by format(), which delegates to the provider. It gives two
     * fixed decimals with grouping, following the default locale's symbols: with comma grouping
     * and dot decimals, 1234.5 becomes 1,234.50 and 0 becomes 0.00.
     */
    private final DecimalFormat moneyFormat = new DecimalFormat("#,##0.00");
    /**
     * Only the logging in showBalanceOnHud's catch blocks uses it.
     */
    private final YLEconomy plugin; // Store plugin reference for logging
    
    public VaultModernSupport(YLEconomyProvider provider) {
        this.provider = provider;
        // Taken from the static YLEconomy instance, so this object must be built after that
        // instance is set; YLEconomy sets it at the start of onEnable, before setupEconomy
        // constructs this class.
        this.plugin = YLEconomy.getInstance(); // Store the plugin reference
    }
    
    /**
     * From here through the createPlayerAccount overloads, each method forwards its arguments
     * unchanged to provider and returns its result. This class adds no validation, conversion or
     * caching, so behaviour on null players, negative amounts or unknown worlds is whatever the
     * provider does.
     */
    @Override
    public boolean isEnabled() {
        return provider.isEnabled();
    }
    
    @Override
    public String getName() {
        return provider.getName();
    }
    
    @Override
    public boolean hasBankSupport() {
        return provider.hasBankSupport();
    }
    
    @Override
    public int fractionalDigits() {
        return provider.fractionalDigits();
    }
    
    @Override
    public String format(double amount) {
        return provider.format(amount);
    }
    
    @Override
    public String currencyNamePlural() {
        return provider.currencyNamePlural();
    }
    
    @Override
    public String currencyNameSingular() {
        return provider.currencyNameSingular();
    }
    
    @Override
    public boolean hasAccount(String playerName) {
        return provider.hasAccount(playerName);
    }
    
    @Override
    public boolean hasAccount(OfflinePlayer player) {
        return provider.hasAccount(player);
    }
    
    @Override
    public boolean hasAccount(String playerName, String worldName) {
        return provider.hasAccount(playerName, worldName);
    }
    
    @Override
    public boolean hasAccount(OfflinePlayer player, String worldName) {
        return provider.hasAccount(player, worldName);
    }
    
    @Override
    public double getBalance(String playerName) {
        return provider.getBalance(playerName);
    }
    
    @Override
    public double getBalance(OfflinePlayer player) {
        return provider.getBalance(player);
    }
    
    @Override
    public double getBalance(String playerName, String world) {
        return provider.getBalance(playerName, world);
    }
    
    @Override
    public double getBalance(OfflinePlayer player, String world) {
        return provider.getBalance(player, world);
    }
    
    @Override
    public boolean has(String playerName, double amount) {
        return provider.has(playerName, amount);
    }
    
    @Override
    public boolean has(OfflinePlayer player, double amount) {
        return provider.has(player, amount);
    }

    @Override
    public boolean has(String playerName, String worldName, double amount) {
        return provider.has(playerName, worldName, amount);
    }

    @Override
    public boolean has(OfflinePlayer player, String worldName, double amount) {
        return provider.has(player, worldName, amount);
    }

    /**
     * Withdrawals and deposits hand back the provider's EconomyResponse as is, so success, the
     * resulting balance and any error message are decided there.
     */
    @Override
    public EconomyResponse withdrawPlayer(String playerName, double amount) {
        return provider.withdrawPlayer(playerName, amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        return provider.withdrawPlayer(player, amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(String playerName, String worldName, double amount) {
        return provider.withdrawPlayer(playerName, worldName, amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, String worldName, double amount) {
        return provider.withdrawPlayer(player, worldName, amount);
    }

    @Override
    public EconomyResponse depositPlayer(String playerName, double amount) {
        return provider.depositPlayer(playerName, amount);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        return provider.depositPlayer(player, amount);
    }

    @Override
    public EconomyResponse depositPlayer(String playerName, String worldName, double amount) {
        return provider.depositPlayer(playerName, worldName, amount);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, String worldName, double amount) {
        return provider.depositPlayer(player, worldName, amount);
    }

    /**
     * Bank operations go through the provider's Vault bank methods, whereas showBalanceOnHud reads
     * the Bank model singleton directly.
     */
    @Override
    public EconomyResponse createBank(String name, String player) {
        return provider.createBank(name, player);
    }

    @Override
    public EconomyResponse createBank(String name, OfflinePlayer player) {
        return provider.createBank(name, player);
    }

    @Override
    public EconomyResponse deleteBank(String name) {
        return provider.deleteBank(name);
    }

    @Override
    public EconomyResponse bankBalance(String name) {
        return provider.bankBalance(name);
    }

    @Override
    public EconomyResponse bankHas(String name, double amount) {
        return provider.bankHas(name, amount);
    }

    @Override
    public EconomyResponse bankWithdraw(String name, double amount) {
        return provider.bankWithdraw(name, amount);
    }

    @Override
    public EconomyResponse bankDeposit(String name, double amount) {
        return provider.bankDeposit(name, amount);
    }

    @Override
    public EconomyResponse isBankOwner(String name, String playerName) {
        return provider.isBankOwner(name, playerName);
    }

    @Override
    public EconomyResponse isBankOwner(String name, OfflinePlayer player) {
        return provider.isBankOwner(name, player);
    }

    @Override
    public EconomyResponse isBankMember(String name, String playerName) {
        return provider.isBankMember(name, playerName);
    }

    @Override
    public EconomyResponse isBankMember(String name, OfflinePlayer player) {
        return provider.isBankMember(name, player);
    }

    @Override
    public List<String> getBanks() {
        return provider.getBanks();
    }

    @Override
    public boolean createPlayerAccount(String playerName) {
        return provider.createPlayerAccount(playerName);
    }

    @Override
    public boolean createPlayerAccount(OfflinePlayer player) {
        return provider.createPlayerAccount(player);
    }

    @Override
    public boolean createPlayerAccount(String playerName, String worldName) {
        return provider.createPlayerAccount(playerName, worldName);
    }

    @Override
    public boolean createPlayerAccount(OfflinePlayer player, String worldName) {
        return provider.createPlayerAccount(player, worldName);
    }

    // Modern Vault-specific functionality - HUD integration
    public void showBalanceOnHud(Player player) {
        // Guards the balance lookups and message building; any exception here is logged and the
        // player simply gets no HUD line.
        try {
            // We use the Modern API to display balance on HUD (Action Bar)
            double balance = provider.getBalance(player);
            String formattedBalance = moneyFormat.format(balance);
            
            // Get bank balance if available
            com.ixlevia.economy.models.Bank bank = com.ixlevia.economy.models.Bank.getInstance();
            // Stays empty unless all three bank checks pass, so a player without an enabled bank
            // or a bank account sees only the wallet part.
            String bankInfo = "";
            // bank.getAccount is called again on the next line, and this null check is what keeps
            // that second call from returning null. The bank balance is keyed by the provider's
            // default currency name, the same string shown uppercased at the front of the message.
            if (bank != null && bank.isEnabled() && bank.getAccount(player.getUniqueId()) != null) {
                double bankBalance = bank.getAccount(player.getUniqueId()).getBalance(provider.getDefaultCurrency());
                String formattedBankBalance = moneyFormat.format(bankBalance);
                bankInfo = " | B: " + formattedBankBalance;
            }
            
            // Get currency symbol
            String currencySymbol = provider.getDefaultCurrency().toUpperCase();
            String message = currencySymbol + ": " + formattedBalance + bankInfo;
            
            // Use Adventure API for Action Bar message if available (newer Paper versions)
            Component component = Component.text(message).color(NamedTextColor.GOLD);
            
            try {
                // NoSuchMethodError arises only when the running server's Player type lacks
                // sendActionBar; any other failure skips the fallback and reaches the outer catch.
                player.sendActionBar(component);
            } catch (NoSuchMethodError e) {
                // Fallback for older Paper versions
                // This uses direct reflection as sendActionBar isn't available in the interface yet
                try {
                    Class<?> playerClass = player.getClass();
                    // Spigot fallback: player.spigot() returns the Spigot view of the player, and
                    // its sendMessage(ChatMessageType, BaseComponent...) is looked up by
                    // reflection; the varargs parameter is a BaseComponent array, hence the array
                    // class name.
                    java.lang.reflect.Method spigotMethod = playerClass.getMethod("spigot");
                    Object spigotPlayer = spigotMethod.invoke(player);
                    
                    Class<?> spigotClass = spigotPlayer.getClass();
                    java.lang.reflect.Method actionbarMethod = spigotClass.getMethod("sendMessage", 
                        Class.forName("net.md_5.bungee.api.ChatMessageType"),
                        Class.forName("[Lnet.md_5.bungee.api.chat.BaseComponent;")
                    );
                    
                    Class<?> chatMessageTypeClass = Class.forName("net.md_5.bungee.api.ChatMessageType");
                    Object actionBarEnum = null;
                    // The ACTION_BAR constant is found by comparing each enum constant's toString
                    // with that name.
                    for (Object constant : chatMessageTypeClass.getEnumConstants()) {
                        if (constant.toString().equals("ACTION_BAR")) {
                            actionBarEnum = constant;
                            break;
                        }
                    }
                    
                    Class<?> textComponentClass = Class.forName("net.md_5.bungee.api.chat.TextComponent");
                    // The fallback sends the plain message text; the gold colour of the Adventure
                    // component is not carried over.
                    Object textComponent = textComponentClass.getConstructor(String.class).newInstance(message);
                    
                    // The array is created with component type BaseComponent so its runtime class
                    // matches the looked-up parameter type, which a plain Object[] would not.
                    Object[] components = (Object[]) java.lang.reflect.Array.newInstance(
                        Class.forName("net.md_5.bungee.api.chat.BaseComponent"), 1);
                    components[0] = textComponent;
                    
                    // Two arguments are passed, so invoke receives the array as the single second
                    // argument rather than spreading its elements.
                    actionbarMethod.invoke(spigotPlayer, actionBarEnum, components);
                } catch (Exception reflectEx) {
                    // Only the exception message is logged; the method still returns normally.
                    plugin.getLogger().warning("Failed to display balance on action bar via reflection: " + reflectEx.getMessage());
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to display balance on HUD: " + e.getMessage());
        }
    }
}
