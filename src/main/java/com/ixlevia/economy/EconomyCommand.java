/*
 * Handles the economy command and its aliases through one dispatcher. The /bal, /balance, /money,
 * /pay and /eco aliases are rewritten into /economy argument arrays and passed back into
 * onCommand, where the first argument picks a handler. Bank subcommands work on the player's
 * account through the Bank singleton. Balance, pay and top go through the economy returned by
 * plugin.getEconomy(). Jobs and stats drop their first argument and hand the rest to JobCommand
 * and StatisticsCommand instances built once in the constructor. Every text shown to users comes
 * from plugin.getMessage keys, with '&' colour codes translated and %placeholders% replaced.
 */
package com.ixlevia.economy;

import com.ixlevia.economy.models.Bank;
import com.ixlevia.economy.models.BankAccount;
import com.ixlevia.economy.models.BankAccountType;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class EconomyCommand implements CommandExecutor {
    private final YLEconomy plugin;
    private final String prefix;
    private final JobCommand jobCommand;
    private final StatisticsCommand statsCommand;
    /**
     * Uses grouping separators and exactly two decimals, so 1234.5 becomes "1,234.50". Only the
     * bank messages use it; balance, pay and top use String.format("%.2f") and show 1234.5 as
     * "1234.50" with no grouping.
     */
    private static final DecimalFormat FORMAT = new DecimalFormat("#,##0.00");
    
    /**
     * YLEconomy.getInstance() must already be set, because the prefix message is read here at
     * once. The prefix is translated only once, so later changes to that message are not seen by
     * this instance.
     */
    public EconomyCommand() {
        this.plugin = YLEconomy.getInstance();
        this.prefix = ChatColor.translateAlternateColorCodes('&', plugin.getMessage("prefix"));
        this.jobCommand = new JobCommand(plugin);
        this.statsCommand = new StatisticsCommand(plugin);
    }

    /**
     * Every path ends in true, either directly or through the recursive call for an alias. Bukkit
     * therefore never prints the registered usage text, and all usage hints come from messages
     * sent here.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Handle aliases
        if (command.getName().equalsIgnoreCase("bal") || command.getName().equalsIgnoreCase("balance") || command.getName().equalsIgnoreCase("money")) {
            // Re-entered as /economy, whose name no longer matches these aliases.
            return onCommand(sender, plugin.getCommand("economy"), "economy", new String[]{"balance"});
        }
        // Remaps /pay Steve 5 to {"pay", "Steve", "5"}. Only the first two arguments are kept, so
        // anything after the amount is dropped.
        if (command.getName().equalsIgnoreCase("pay")) {
            if (args.length < 2) {
                // Unlike the usage message in handlePay, this one is sent without the prefix and
                // without red colouring.
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("usage-pay-command")));
                return true;
            }
            String[] newArgs = new String[]{"pay", args[0], args[1]};
            return onCommand(sender, plugin.getCommand("economy"), "economy", newArgs);
        }
        // Passes the arguments unchanged, so /eco pay Steve 5 behaves exactly like /economy pay
        // Steve 5.
        if (command.getName().equalsIgnoreCase("eco")) {
            return onCommand(sender, plugin.getCommand("economy"), "economy", args);
        }

        // Main logic
        if (args.length == 0) {
            sendHelpMessage(sender);
            return true;
        }

        // Subcommands match case-insensitively. An unknown word falls through to the help text
        // rather than an error.
        switch (args[0].toLowerCase()) {
            case "help":
                sendHelpMessage(sender);
                break;
            case "balance":
            case "bal":
                handleBalance(sender, args);
                break;
            case "pay":
                handlePay(sender, args);
                break;
            case "top":
                handleTop(sender, args);
                break;
            case "bank":
                handleBank(sender, args);
                break;
            case "jobs":
                handleJobs(sender, args);
                break;
            case "stats":
            case "statistics":
                handleStats(sender, args);
                break;
            default:
                sendHelpMessage(sender);
                break;
        }
        return true;
    }

    private void sendHelpMessage(CommandSender sender) {
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("help-message")));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("help-balance")));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("help-pay")));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("help-top")));
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("help-bank")));
        // Shows the jobs line under the same condition that handleJobs checks, so the help never
        // advertises a disabled feature.
        if (plugin.getJobManager() != null && plugin.getJobManager().isEnabled()) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("help-jobs")));
        }
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("help-stats")));
    }

    /**
     * The checks run in a fixed order: the sender must be a player, then the bank must be enabled,
     * then the player needs the yleconomy.bank permission. A console sender therefore gets the
     * console error even when the bank is disabled.
     */
    private void handleBank(CommandSender sender, String[] args) {
        // Check if sender is a player
        if (!(sender instanceof Player)) {
            sender.sendMessage(prefix + ChatColor.RED + plugin.getMessage("console-command-error"));
            return;
        }
        
        // Check if bank feature is enabled
        if (!Bank.getInstance().isEnabled()) {
            sender.sendMessage(prefix + ChatColor.RED + plugin.getMessage("bank-disabled"));
            return;
        }
        
        Player player = (Player) sender;
        
        // Check permission
        if (!player.hasPermission("yleconomy.bank")) {
            player.sendMessage(prefix + ChatColor.RED + plugin.getMessage("no-permission"));
            return;
        }
        
        // Handle bank subcommands
        if (args.length < 2) {
            showBankHelp(player);
            return;
        }
        
        // args[1] is the bank action. The deposit and withdraw handlers read the amount from
        // args[2].
        switch (args[1].toLowerCase()) {
            case "info":
                showBankInfo(player);
                break;
            case "deposit":
                handleBankDeposit(player, args);
                break;
            case "withdraw":
                handleBankWithdraw(player, args);
                break;
            case "upgrade":
                handleBankUpgrade(player);
                break;
            default:
                showBankHelp(player);
                break;
        }
    }
    
    private void showBankHelp(Player player) {
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("bank-help-title")));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("bank-help-info")));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("bank-help-deposit")));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("bank-help-withdraw")));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("bank-help-upgrade")));
    }
    
    private void showBankInfo(Player player) {
        // With no account, nothing is sent at all, so the player gets no reply.
        BankAccount account = Bank.getInstance().getAccount(player.getUniqueId());
        if (account == null) {
            return;
        }
        
        // The same config key and fallback name are used by deposit, withdraw and upgrade. Bank
        // balances are therefore read and written under one currency name.
        String defaultCurrency = plugin.getConfig().getString("currency.name", "Young Lion Minecoin");
        BankAccountType accountType = account.getAccountType();
        double balance = account.getBalance(defaultCurrency);
        // Turns the bank's base rate into a percentage for this account type. For example, a base
        // rate of 0.02 with a multiplier of 1.5 gives 0.02 × 100 × 1.5 = 3.0, shown as "3.00%".
        double interestRate = Bank.getInstance().getInterestRate() * 100 * accountType.getInterestMultiplier();
        
        // Calculate time remaining until next interest payment
        long minutesUntilInterest = calculateMinutesUntilInterest(account);
        
        // Format values
        String maxBalanceText = accountType.getMaxBalance() < 0 ? "∞" : FORMAT.format(accountType.getMaxBalance());
        // A negative max balance for the type is shown as "∞" on the line above, rather than as a
        // number.
        String interestRateText = FORMAT.format(interestRate) + "%";
        String nextInterestTimeText = formatTimeRemaining(minutesUntilInterest);
        
        // Display account info
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("bank-info-title")));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("bank-info-type").replace("%type%", accountType.getName())));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("bank-info-balance").replace("%balance%", FORMAT.format(balance)).replace("%currency%", defaultCurrency)));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("bank-info-max-balance").replace("%max_balance%", maxBalanceText).replace("%currency%", defaultCurrency)));
        // The interval shown here comes from getInterestInterval, while the countdown uses
        // getRawInterestInterval in milliseconds. The two values are printed and computed
        // separately.
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("bank-info-interest-rate").replace("%rate%", interestRateText).replace("%interval%", Long.toString(Bank.getInstance().getInterestInterval()))));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("bank-info-next-interest").replace("%time%", nextInterestTimeText)));
        
        // Show upgrade option if available
        BankAccountType nextType = Bank.getInstance().getNextAccountType(accountType);
        // The upgrade offer is shown only while a higher account type exists.
        if (nextType != null) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("bank-info-upgrade").replace("%account_type%", nextType.getName()).replace("%cost%", FORMAT.format(nextType.getCost())).replace("%currency%", defaultCurrency)));
        }
    }
    
    /**
     * Counts down from the last interest payment. Suppose the interval is 3,600,000 ms and
     * 2,430,000 ms have passed. Then 1,170,000 ms remain, and integer division by 60,000 gives 19
     * minutes, dropping the half minute.
     */
    private long calculateMinutesUntilInterest(BankAccount account) {
        long currentTime = System.currentTimeMillis();
        long lastInterestTime = account.getLastInterestTime();
        long interestInterval = Bank.getInstance().getRawInterestInterval(); // Use the raw value in milliseconds
        
        // Calculate next interest time
        long nextInterestTime = lastInterestTime + interestInterval;
        // A payment that is already due is clamped to 0, so the display shows "0 minutes" instead
        // of a negative time.
        long timeRemaining = Math.max(0, nextInterestTime - currentTime);
        
        // Convert from milliseconds to minutes
        return timeRemaining / (1000 * 60);
    }
    
    /**
     * Minutes under 60 are returned as-is, so 1 becomes "1 minutes". Longer spans are split, so
     * 125 becomes "2 hours 5 minutes".
     */
    private String formatTimeRemaining(long minutes) {
        if (minutes < 60) {
            return minutes + " minutes";
        } else {
            long hours = minutes / 60;
            long remainingMinutes = minutes % 60;
            return hours + " hours " + remainingMinutes + " minutes";
        }
    }
    
    /**
     * The amount must parse as a double and be greater than zero. The wallet must also hold at
     * least that amount before the Bank is asked to move it.
     */
    private void handleBankDeposit(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("bank-deposit-usage")));
            return;
        }
        
        double amount;
        try {
            amount = Double.parseDouble(args[2]);
        } catch (NumberFormatException e) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("invalid-amount")));
            return;
        }
        
        if (amount <= 0) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("invalid-amount")));
            return;
        }
        
        String defaultCurrency = plugin.getConfig().getString("currency.name", "Young Lion Minecoin");
        
        // Check if player has enough money
        if (!plugin.getEconomy().has(player, amount)) {
            // When the wallet holds less than the amount, this message is sent and the Bank is
            // never called.
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("insufficient-funds")));
            return;
        }
        
        // Deposit into bank
        boolean success = Bank.getInstance().deposit(player, defaultCurrency, amount);
        
        // Success or failure is decided entirely by Bank.deposit. A false result produces the
        // generic transaction-failed message.
        if (success) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("bank-deposit-success").replace("%amount%", FORMAT.format(amount)).replace("%currency%", defaultCurrency)));
        } else {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("transaction-failed")));
        }
    }
    
    /**
     * No wallet or bank balance is checked here. After the amount passes validation, only the
     * boolean from Bank.withdraw decides which message is sent.
     */
    private void handleBankWithdraw(Player player, String[] args) {
        if (args.length < 3) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("bank-withdraw-usage")));
            return;
        }
        
        double amount;
        try {
            amount = Double.parseDouble(args[2]);
        } catch (NumberFormatException e) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("invalid-amount")));
            return;
        }
        
        if (amount <= 0) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("invalid-amount")));
            return;
        }
        
        String defaultCurrency = plugin.getConfig().getString("currency.name", "Young Lion Minecoin");
        
        // Withdraw from bank
        boolean success = Bank.getInstance().withdraw(player, defaultCurrency, amount);
        
        if (success) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("bank-withdraw-success").replace("%amount%", FORMAT.format(amount)).replace("%currency%", defaultCurrency)));
        } else {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("bank-withdraw-failed")));
        }
    }
    
    /**
     * Looks up the next tier from the account's current type and passes its id. Each call can
     * therefore move the account up one tier only.
     */
    private void handleBankUpgrade(Player player) {
        BankAccount account = Bank.getInstance().getAccount(player.getUniqueId());
        if (account == null) {
            return;
        }
        
        BankAccountType currentType = account.getAccountType();
        BankAccountType nextType = Bank.getInstance().getNextAccountType(currentType);
        
        if (nextType == null) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("bank-upgrade-max")));
            return;
        }
        
        String defaultCurrency = plugin.getConfig().getString("currency.name", "Young Lion Minecoin");
        // The cost is read before the upgrade attempt so the failure message can quote the price
        // of the tier that was tried.
        double upgradeCost = nextType.getCost();
        
        // Attempt to upgrade the account
        boolean success = Bank.getInstance().upgradeAccount(player, nextType.getId());
        
        if (success) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("bank-upgrade-success").replace("%type%", nextType.getName())));
        } else {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("bank-upgrade-failed").replace("%cost%", FORMAT.format(upgradeCost)).replace("%currency%", defaultCurrency)));
        }
    }

    /**
     * With a name argument, the balance of that player is looked up. Without one, the sender's own
     * balance is shown, which only works for a player sender.
     */
    private void handleBalance(CommandSender sender, String[] args) {
        OfflinePlayer target = null;
        if (args.length >= 2) {
            String playerName = args[1];
            
            // Try to get the exact player first
            target = Bukkit.getOfflinePlayer(playerName);
            
            // If player not found, return error
            if (target == null || target.getName() == null) {
                sender.sendMessage(prefix + ChatColor.RED + plugin.getMessage("player-not-found"));
                return;
            }
        } else {
            if (!(sender instanceof Player)) {
                sender.sendMessage(prefix + ChatColor.RED + plugin.getMessage("console-specify-player"));
                return;
            }
            // Player extends OfflinePlayer, so this cast cannot fail once the instanceof check
            // above has passed.
            target = (OfflinePlayer) sender;
        }

        double balance = plugin.getEconomy().getBalance(target);
        String message;
        
        // Naming yourself explicitly, as in /bal YourName, still gives the own-balance message,
        // because the check compares UUIDs and not whether an argument was given.
        if (sender instanceof Player && target.getUniqueId().equals(((Player) sender).getUniqueId())) {
            message = plugin.getMessage("balance")
                .replace("%balance%", String.format("%.2f", balance))
                .replace("%currency%", plugin.getEconomy().currencyNamePlural());
        } else {
            message = plugin.getMessage("balance-other")
                .replace("%player%", target.getName())
                .replace("%balance%", String.format("%.2f", balance))
                .replace("%currency%", plugin.getEconomy().currencyNamePlural());
        }
        
        sender.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', message));
    }

    /**
     * Moves money by withdrawing from the sender first and then depositing to the target. If the
     * deposit fails, the sender is refunded. Both players are told only after both steps succeed.
     */
    private void handlePay(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(prefix + ChatColor.RED + plugin.getMessage("console-command-error"));
            return;
        }
        // The /pay alias always builds three arguments. A direct /economy pay Steve, however,
        // reaches here with only two.
        if (args.length < 3) {
            sender.sendMessage(prefix + ChatColor.RED + plugin.getMessage("usage-pay-command"));
            return;
        }

        Player player = (Player) sender;
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        // A target is accepted while it has a name, whether or not that player is online.
        if (target.getName() == null) {
            sender.sendMessage(prefix + ChatColor.RED + plugin.getMessage("player-not-found"));
            return;
        }

        try {
            double amount = Double.parseDouble(args[2]);
            if (amount <= 0) {
                sender.sendMessage(prefix + ChatColor.RED + plugin.getMessage("invalid-amount"));
                return;
            }

            // A false withdrawal is reported as insufficient funds, and nothing has been moved at
            // that point.
            boolean success = plugin.getEconomy().withdrawPlayerSimple(player, amount);
            if (!success) {
                sender.sendMessage(prefix + ChatColor.RED + plugin.getMessage("insufficient-funds"));
                return;
            }

            // When the deposit fails, the amount already taken is put back by the deposit call
            // below before the error is sent.
            success = plugin.getEconomy().depositPlayerSimple(target, amount);
            if (!success) {
                // Refund the sender if deposit fails
                plugin.getEconomy().depositPlayerSimple(player, amount);
                sender.sendMessage(prefix + ChatColor.RED + plugin.getMessage("payment-failed"));
                return;
            }

            String sentMessage = plugin.getMessage("payment-sent")
                .replace("%amount%", String.format("%.2f", amount))
                .replace("%currency%", plugin.getEconomy().currencyNamePlural())
                .replace("%player%", target.getName());
            String receivedMessage = plugin.getMessage("payment-received")
                .replace("%amount%", String.format("%.2f", amount))
                .replace("%currency%", plugin.getEconomy().currencyNamePlural())
                .replace("%player%", player.getName());

            sender.sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', sentMessage));
            // Only an online recipient is messaged. isOnline() being true is what makes
            // getPlayer() usable on the next line.
            if (target.isOnline()) {
                target.getPlayer().sendMessage(prefix + ChatColor.translateAlternateColorCodes('&', receivedMessage));
            }

        } catch (NumberFormatException e) {
            // This covers an amount that does not parse, such as "abc". The range check above
            // handles zero and negative values.
            sender.sendMessage(prefix + ChatColor.RED + plugin.getMessage("invalid-amount"));
        }
    }

    /**
     * Builds the leaderboard by reading every .yml file in the plugin's userdata folder. Each file
     * is resolved to a player, and that player's balance is fetched live from the economy, all on
     * the calling thread. The results are then sorted and one page of 10 is shown.
     */
    private void handleTop(CommandSender sender, String[] args) {
        if (!sender.hasPermission("yleconomy.top")) {
            sender.sendMessage(prefix + ChatColor.RED + plugin.getMessage("no-permission"));
            return;
        }

        int page = 1;
        int limit = 10;

        if (args.length > 1) {
            try {
                // A value that does not parse leaves page at 1, and 0 or a negative number is
                // raised to 1.
                page = Integer.parseInt(args[1]);
                if (page < 1) page = 1;
            } catch (NumberFormatException e) {
                // Invalid page number, use default (1)
            }
        }

        // The title is sent before the data checks, so a no-data error appears under the title.
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("top-title")));

        File dataFolder = new File(plugin.getDataFolder(), "userdata");
        if (!dataFolder.exists()) {
            sender.sendMessage(prefix + ChatColor.RED + plugin.getMessage("no-data"));
            return;
        }

        File[] playerFiles = dataFolder.listFiles((dir, name) -> name.endsWith(".yml"));
        if (playerFiles == null || playerFiles.length == 0) {
            sender.sendMessage(prefix + ChatColor.RED + plugin.getMessage("no-data"));
            return;
        }

        HashMap<String, Double> playerBalances = new HashMap<>();
        for (File playerFile : playerFiles) {
            String fileName = playerFile.getName();
            // Drops the 4 characters of ".yml", so "Steve.yml" gives "Steve".
            String playerIdentifier = fileName.substring(0, fileName.length() - 4); // Remove .yml extension
            
            // Try to get the player by UUID or name
            OfflinePlayer player;
            // A file name that parses as a UUID is looked up by UUID. Any other name, where
            // fromString throws, is looked up by name.
            try {
                // Try to parse as UUID first
                UUID uuid = UUID.fromString(playerIdentifier);
                player = Bukkit.getOfflinePlayer(uuid);
            } catch (IllegalArgumentException e) {
                // If not a valid UUID, try as name
                player = Bukkit.getOfflinePlayer(playerIdentifier);
            }
            
            if (player != null && player.getName() != null) {
                double balance = plugin.getEconomy().getBalance(player);
                // Entries are keyed by player name. If two files resolve to the same name, they
                // collapse into one entry, and the file read last wins.
                playerBalances.put(player.getName(), balance);
            }
        }

        // Sort the map by balance in descending order before doing pagination
        List<Map.Entry<String, Double>> sortedPlayers = playerBalances.entrySet().stream()
            .sorted((e1, e2) -> e2.getValue().compareTo(e1.getValue()))
            .collect(Collectors.toList());

        // Calculate pagination after sorting
        int totalPages = (int) Math.ceil((double) sortedPlayers.size() / limit);
        // The total page count is the number of players divided by 10, rounded up, and a page past
        // the end is pulled back to the last page. With 23 players, totalPages is 3, a request for
        // page 5 becomes page 3, and start=20, end=23 shows positions 21 to 23. With no players,
        // totalPages is 0, page stays 1, no entries are printed, and the footer reads page 1 of 0.
        if (page > totalPages) page = Math.max(totalPages, 1);
        
        int start = (page - 1) * limit;
        int end = Math.min(start + limit, sortedPlayers.size());
        
        for (int i = start; i < end; i++) {
            Map.Entry<String, Double> entry = sortedPlayers.get(i);
            // The position is the overall rank, i + 1, not the rank within the page.
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
                plugin.getMessage("top-entry")
                    .replace("%position%", String.valueOf(i + 1))
                    .replace("%player%", entry.getKey())
                    .replace("%balance%", String.format("%.2f", entry.getValue()))
                    .replace("%currency%", plugin.getEconomy().currencyNamePlural())));
        }

        sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
            plugin.getMessage("top-page")
                .replace("%page%", String.valueOf(page))
                .replace("%total%", String.valueOf(totalPages))));
    }

    /**
     * The jobs feature must exist and be enabled before anything is delegated.
     */
    private void handleJobs(CommandSender sender, String[] args) {
        if (plugin.getJobManager() == null || !plugin.getJobManager().isEnabled()) {
            sender.sendMessage(prefix + ChatColor.RED + plugin.getMessage("feature-disabled"));
            return;
        }

        // Strips the "jobs" word, so /economy jobs join miner hands {"join", "miner"} to
        // JobCommand, and a null Command object is passed along with it.
        String[] jobArgs = Arrays.copyOfRange(args, 1, args.length);
        this.jobCommand.onCommand(sender, null, "jobs", jobArgs);
    }

    /**
     * Only players may use statistics. Unlike jobs, no enabled check is made before delegating.
     */
    private void handleStats(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(prefix + ChatColor.RED + plugin.getMessage("console-command-error"));
            return;
        }

        // args always holds at least the subcommand here, so /economy stats alone passes an empty
        // array, not an error.
        String[] statsArgs = Arrays.copyOfRange(args, 1, args.length);
        this.statsCommand.onCommand(sender, null, "stats", statsArgs);
    }
}
