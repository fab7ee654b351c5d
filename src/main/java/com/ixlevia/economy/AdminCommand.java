/*
 * Runs an admin economy command: after a permission check, the first argument picks either a bank
 * sub-command or a balance action on a named player. Balance actions parse a non-negative amount
 * (none for reset) and go through the plugin economy's simple deposit and withdraw calls, with set
 * and reset first withdrawing the whole current balance. Bank sub-commands go through the Bank
 * singleton to show an account, reset it or change its type. Replies are message templates from
 * the plugin, mostly with '&' colour codes translated and the shared prefix in front.
 */
package com.ixlevia.economy;

import com.ixlevia.economy.models.BankAccount;
import com.ixlevia.economy.models.BankAccountType;

import java.util.Date;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class AdminCommand implements CommandExecutor {
    private final YLEconomy plugin;
    private final String prefix;
    
    /**
     * The prefix is translated once here, so a later change to the "prefix" message does not reach
     * a command object that already exists.
     */
    public AdminCommand() {
        this.plugin = YLEconomy.getInstance();
        this.prefix = ChatColor.translateAlternateColorCodes('&', plugin.getMessage("prefix"));
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Check permission
        if (!sender.hasPermission("yleconomy.admin")) {
            sender.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', 
                    plugin.getMessage("no-permission")));
            return true;
        }
        
        // Check correct usage
        if (args.length < 2) {
            sendHelp(sender);
            return true;
        }
        
        String action = args[0].toLowerCase();
        
        // Check if it's a bank admin command
        if (action.equals("bank")) {
            return handleBankAdmin(sender, args);
        }
        
        // Regular economy admin commands
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        // A lookup that yields no name is treated as an unknown player, and the command stops
        // before any balance is touched.
        if (target.getName() == null) {
            sender.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', 
                    plugin.getMessage("player-not-found")));
            return true;
        }
        
        double amount = 0;
        // Reset takes no amount, so amount stays 0 and its success message shows "0.00".
        if (!action.equals("reset")) {
            if (args.length < 3) {
                sender.sendMessage(prefix + ChatColor.RED + 
                        plugin.getMessage("usage-admin-command"));
                return true;
            }
            
            try {
                amount = Double.parseDouble(args[2]);
                // Zero passes this check and only negatives are refused, so "give Steve 0" runs as
                // a zero deposit.
                if (amount < 0) {
                    sender.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', 
                            plugin.getMessage("invalid-amount")));
                    return true;
                }
            } catch (NumberFormatException e) {
                sender.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', 
                        plugin.getMessage("invalid-amount")));
                return true;
            }
        }
        
        boolean success = false;
        String messageKey = "";
        
        // An unknown action only reaches this switch after the player lookup and amount parsing,
        // so "foo Steve" with no amount gets the usage message rather than help.
        switch (action) {
            case "give":
                success = plugin.getEconomy().depositPlayerSimple(target, amount);
                messageKey = "admin-give";
                break;
            case "take":
                success = plugin.getEconomy().withdrawPlayerSimple(target, amount);
                messageKey = "admin-take";
                break;
            case "set":
                // Reset balance first
                plugin.getEconomy().withdrawPlayerSimple(target, plugin.getEconomy().getBalance(target));
                // Then set to amount
                success = plugin.getEconomy().depositPlayerSimple(target, amount);
                messageKey = "admin-set";
                break;
            case "reset":
                // Reset balance to 0
                success = plugin.getEconomy().withdrawPlayerSimple(target, plugin.getEconomy().getBalance(target));
                messageKey = "admin-reset";
                break;
            default:
                sendHelp(sender);
                return true;
        }
        
        // %amount% is printed with two decimals, for example 12.5 becomes "12.50". The plural
        // currency name is always used, whatever the amount.
        if (success) {
            // Replace placeholders in message
            String message = plugin.getMessage(messageKey)
                    .replace("%player%", target.getName())
                    .replace("%amount%", String.format("%.2f", amount))
                    .replace("%currency%", plugin.getEconomy().currencyNamePlural());
            
            sender.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
        } else {
            // Unlike the success path, this message gets a plain red colour in front, and '&'
            // codes in it are not translated.
            sender.sendMessage(prefix + ChatColor.RED + plugin.getMessage("transaction-failed"));
        }
        
        return true;
    }
    
    /**
     * Sends the eight help lines in a fixed order, without the prefix, for both too few arguments
     * and an unknown action.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getMessage("admin-help-title")));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getMessage("admin-help-set")));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getMessage("admin-help-give")));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getMessage("admin-help-take")));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getMessage("admin-help-reset")));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getMessage("admin-help-bank-info")));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getMessage("admin-help-bank-reset")));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getMessage("admin-help-bank-set")));
    }
    
    /**
     * Expects args[0] = "bank", args[1] = sub-action, args[2] = player name, and args[3] = type id
     * for set only. When the bank reports itself disabled, every bank command is refused before
     * anything else is parsed.
     */
    private boolean handleBankAdmin(CommandSender sender, String[] args) {
        if (!com.ixlevia.economy.models.Bank.getInstance().isEnabled()) {
            sender.sendMessage(prefix + ChatColor.RED + 
                    plugin.getMessage("bank-admin-system-disabled"));
            return true;
        }
        
        // onCommand has already ensured two words, so this catches "bank info" with no player
        // name.
        if (args.length < 3) {
            sender.sendMessage(prefix + ChatColor.RED + 
                    plugin.getMessage("bank-admin-usage"));
            return true;
        }
        
        String bankAction = args[1].toLowerCase();
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[2]);
        
        if (target.getName() == null) {
            sender.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', 
                    plugin.getMessage("player-not-found")));
            return true;
        }
        
        // The account is looked up for every sub-action, but only the info branch uses it.
        BankAccount account = com.ixlevia.economy.models.Bank.getInstance().getAccount(target.getUniqueId());
        
        switch (bankAction) {
            case "info":
                // Show bank account info
                showBankAccountInfo(sender, target, account);
                break;
                
            case "reset":
                // Reset bank account
                com.ixlevia.economy.models.Bank.getInstance().resetAccount(target.getUniqueId());
                sender.sendMessage(prefix + ChatColor.GREEN + 
                        plugin.getMessage("bank-admin-account-reset").replace("%player%", target.getName()));
                break;
                
            case "set":
                // Set account type
                if (args.length < 4) {
                    sender.sendMessage(prefix + ChatColor.RED + 
                            plugin.getMessage("bank-admin-usage"));
                    return true;
                }
                
                String accountType = args[3];
                BankAccountType newType = com.ixlevia.economy.models.Bank.getInstance().getAccountType(accountType);
                
                // An unknown type id lists every type name that getAccountTypeNames returns,
                // joined with ", ", so the admin can retry.
                if (newType == null) {
                    sender.sendMessage(prefix + ChatColor.RED + 
                            plugin.getMessage("bank-admin-invalid-type")
                            .replace("%types%", String.join(", ", com.ixlevia.economy.models.Bank.getInstance().getAccountTypeNames())));
                    return true;
                }
                
                com.ixlevia.economy.models.Bank.getInstance().setAccountType(target.getUniqueId(), newType);
                sender.sendMessage(prefix + ChatColor.GREEN + 
                        plugin.getMessage("bank-admin-account-set")
                        .replace("%player%", target.getName())
                        .replace("%type%", newType.getName()));
                break;
                
            // An unknown sub-action is reported only after the player lookup succeeds, so a bad
            // sub-action with an unknown player gets the player-not-found message.
            default:
                sender.sendMessage(prefix + ChatColor.RED + 
                        plugin.getMessage("bank-admin-invalid-command"));
                return true;
        }
        
        return true;
    }
    
    /**
     * The title line is always sent. A null account ends the output after the no-account line, so
     * the type, limit and balance lines are only shown for an existing account.
     */
    private void showBankAccountInfo(CommandSender sender, OfflinePlayer player, BankAccount account) {
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getMessage("bank-admin-account-info-title")
                .replace("%player%", player.getName())));
        
        if (account == null) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    plugin.getMessage("bank-admin-no-account")));
            return;
        }
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getMessage("bank-admin-account-type")
                .replace("%type%", account.getAccountType().getName())));
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getMessage("bank-admin-account-max-balance")
                .replace("%max_balance%", String.format("%.2f", account.getAccountType().getMaxBalance()))));
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getMessage("bank-admin-account-interest-multiplier")
                .replace("%multiplier%", String.format("%.2f", account.getAccountType().getInterestMultiplier()))));
        
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getMessage("bank-admin-account-balances")));
        
        // Balances are listed one line per currency key in the map's iteration order, each read
        // back through getBalance and printed with two decimals.
        for (String currency : account.getBalances().keySet()) {
            double balance = account.getBalance(currency);
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                    plugin.getMessage("bank-admin-account-balance-entry")
                    .replace("%currency%", currency)
                    .replace("%balance%", String.format("%.2f", balance))));
        }
        
        // The stored millisecond time is shown through Date.toString, which uses the JVM's default
        // time zone.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getMessage("bank-admin-account-last-interest")
                .replace("%time%", new Date(account.getLastInterestTime()).toString())));
    }
}
