/*
 * Builds a per-player sidebar scoreboard showing the player's name and wallet balance and, when
 * the bank is enabled, the bank balance, account type, interest rate, time until next interest and
 * optionally other currencies. Each update creates a brand-new Scoreboard and assigns it to the
 * player instead of editing the one already shown. updateAllScoreboards runs that update for every
 * online player, and startUpdateTask schedules it on a repeating timer, cancelling any earlier
 * timer first. The constructor reads the plugin singleton and the debug flag once, so it must run
 * after the plugin instance exists.
 */
package com.ixlevia.economy;

import com.ixlevia.economy.models.Bank;
import com.ixlevia.economy.models.BankAccount;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Score;
import org.bukkit.scoreboard.Scoreboard;

public class ScoreboardManager {
    private final YLEconomy plugin;
    private final org.bukkit.scoreboard.ScoreboardManager bukkitScoreboardManager;
    /**
     * Holds the running repeating timer, or null when none is scheduled; stopUpdateTask relies on
     * null meaning "nothing to cancel".
     */
    private BukkitTask updateTask;
    /**
     * Read only in the constructor, so toggling scoreboard.debug in the config has no effect on an
     * existing instance.
     */
    private boolean debug;
    
    public ScoreboardManager() {
        this.plugin = YLEconomy.getInstance();
        this.bukkitScoreboardManager = Bukkit.getScoreboardManager();
        this.debug = plugin.getConfig().getBoolean("scoreboard.debug", false);
    }
    
    public void updateScoreboard(Player player) {
        // A player with no bank account is skipped entirely and keeps whatever scoreboard they
        // already had, because setScoreboard is never reached.
        BankAccount account = Bank.getInstance().getAccount(player.getUniqueId());
        if (account == null) return;
        
        // A fresh board each call means lines from the previous update never linger, and
        // registering the "economy" objective cannot clash with an earlier registration of the
        // same name.
        Scoreboard scoreboard = bukkitScoreboardManager.getNewScoreboard();
        Objective objective = scoreboard.registerNewObjective("economy", "dummy", 
            ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("scoreboard.title", "§6IxleVia Economy")));
        objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        
        // This is the wallet balance from the plugin's economy, separate from the bank balance
        // read below.
        double balance = plugin.getEconomy().getBalance(player);
        // Para birimi - varsayılan olarak Young Lion Minecoin
        String defaultCurrency = plugin.getConfig().getString("currency.name", "Young Lion Minecoin");
        if (debug) {
            plugin.getLogger().info("Currency for player " + player.getName() + ": using '" + defaultCurrency + "', balance: " + String.format("%.2f", balance));
        }
        
        String balanceFormat = plugin.getMessage("scoreboard.format", "&eBalance: &9%balance%")
            .replace("%balance%", String.format("%.2f", balance));
        
        // The sidebar sorts lines by score from highest to lowest, so starting at 15 and
        // decrementing after each line shows lines top to bottom in the order they are added.
        int lineCount = 15;
        
        // Oyuncu ismini ekle
        Score nameScore = objective.getScore(ChatColor.translateAlternateColorCodes('&', 
            plugin.getMessage("scoreboard.player-name", "&e&lName: &r") + player.getName()));
        nameScore.setScore(lineCount--);
        
        Score coinScore = objective.getScore(ChatColor.translateAlternateColorCodes('&', balanceFormat));
        coinScore.setScore(lineCount--);
        
        // Banka etkinse banka bilgilerini göster
        if (Bank.getInstance() != null && Bank.getInstance().isEnabled()) {
            Bank bankInstance = Bank.getInstance();
            
            try {
                BankAccount bankAccount = bankInstance.getAccount(player.getUniqueId());
                
                if (bankAccount != null) {
                    // Varsayılan para biriminde bakiyeyi al
                    double bankBalance = bankAccount.getBalance(defaultCurrency);
                    
                    if (debug) {
                        plugin.getLogger().info("Bank balance for " + player.getName() + ": " + bankBalance + " " + defaultCurrency + " (initialBalanceSet=" + bankAccount.hasSetInitialBalance() + ")");
                    }
                    
                    // Banka bilgisi başlığı
                    Score bankHeader = objective.getScore(ChatColor.translateAlternateColorCodes('&', 
                        plugin.getMessage("scoreboard.bank-section-title", "&6&l≡ Bank Information ≡")));
                    // Every later line uses lineCount-- as well, so each added line sits one
                    // position below the previous one.
                    bankHeader.setScore(lineCount--);
                    
                    // Banka bakiyesi - sadece miktar göster
                    String bankFormat = plugin.getMessage("scoreboard.bank-format", "&eBank Balance: &9%balance% %currency%")
                        .replace("%balance%", String.format("%.2f", bankBalance))
                        .replace("%currency%", "");
                    // The %currency% placeholder is replaced with an empty string, so only the
                    // amount in the default currency is shown.
                    Score bankBalanceScore = objective.getScore(ChatColor.translateAlternateColorCodes('&', bankFormat));
                    bankBalanceScore.setScore(lineCount--);
                    
                    // Hesap türü
                    if (bankAccount.getAccountType() != null) {
                        Score accountTypeScore = objective.getScore(ChatColor.translateAlternateColorCodes('&', 
                            plugin.getMessage("scoreboard.account-type", "&eTür: &9") + bankAccount.getAccountType().getName()));
                        accountTypeScore.setScore(lineCount--);
                        
                        // Faiz oranı
                        double interestRate = bankInstance.getInterestRate() * bankAccount.getAccountType().getInterestMultiplier() * 100;
                        // The displayed percentage is the base rate times the account type
                        // multiplier times 100; for example 0.02 × 1.5 × 100 gives "3.00".
                        Score interestScore = objective.getScore(ChatColor.translateAlternateColorCodes('&', 
                            plugin.getMessage("scoreboard.interest-rate", "&eFaiz: &9%") + String.format("%.2f", interestRate)));
                        interestScore.setScore(lineCount--);
                    }
                    
                    // Sonraki faiz zamanını hesapla
                    long now = System.currentTimeMillis();
                    long lastInterest = bankAccount.getLastInterestTime();
                    long interval = bankInstance.getRawInterestInterval();
                    // Milliseconds left until the next interest payout, which is the last payout
                    // time plus the interval; a value of zero or less means the payout is already
                    // due.
                    long timeUntilNextInterest = (lastInterest + interval) - now;
                    
                    String nextInterestTime;
                    if (timeUntilNextInterest <= 0) {
                        // The "ready" message replaces the countdown once the interval has fully
                        // elapsed.
                        nextInterestTime = plugin.getMessage("scoreboard.interest-ready", "Hazır!");
                    } else {
                        // Integer division truncates, so 150,000 ms left shows "2" minutes and
                        // anything under 60,000 ms shows "0".
                        long minutesLeft = timeUntilNextInterest / (60 * 1000);
                        nextInterestTime = minutesLeft + " " + plugin.getMessage("scoreboard.minutes", "dakika");
                    }
                    
                    Score nextInterestScore = objective.getScore(ChatColor.translateAlternateColorCodes('&', 
                        plugin.getMessage("scoreboard.next-interest", "&eSonraki Faiz: &9") + nextInterestTime));
                    nextInterestScore.setScore(lineCount--);
                    
                    // Diğer para birimlerinin varsa miktarlarını listele
                    boolean showAllCurrencies = plugin.getConfig().getBoolean("scoreboard.show-all-currencies", false);
                    // Extra currencies are listed only when scoreboard.show-all-currencies is
                    // true.
                    if (showAllCurrencies) {
                        String[] availableCurrencies = bankAccount.getCurrencies();
                        boolean added = false;
                        
                        if (availableCurrencies != null && availableCurrencies.length > 0) {
                            for (String currencyName : availableCurrencies) {
                                // Varsayılan para birimini tekrar göstermiyoruz
                                if (!currencyName.equals(defaultCurrency)) {
                                    // The separator and heading are added once, just before the
                                    // first currency that differs from the default; if the account
                                    // holds only the default currency, none of them appear.
                                    if (!added) {
                                        // İlk para birimini göstermeden önce ayırıcı ve başlık ekle
                                        Score separator = objective.getScore(ChatColor.translateAlternateColorCodes('&', "&8&l----------------"));
                                        separator.setScore(lineCount--);
                                        
                                        Score otherCurrBar = objective.getScore(ChatColor.translateAlternateColorCodes('&', 
                                            plugin.getMessage("scoreboard.other-currencies", "&6&l≡ Diğer Para Birimleri ≡")));
                                        otherCurrBar.setScore(lineCount--);
                                        
                                        added = true;
                                    }
                                    
                                    // Each extra currency shows its bank balance rounded to two
                                    // decimals, for example 12.5 becomes "12.50".
                                    double bal = bankAccount.getBalance(currencyName);
                                    String currFormat = "&e" + currencyName + ": &9" + String.format("%.2f", bal);
                                    Score currScore = objective.getScore(ChatColor.translateAlternateColorCodes('&', currFormat));
                                    currScore.setScore(lineCount--);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception in the bank section is logged, and the board is still assigned
                // below with the lines added up to that point.
                plugin.getLogger().severe("Error in ScoreboardManager: " + e.getMessage());
                e.printStackTrace();
            }
        }
        
        // Set scoreboard for player
        player.setScoreboard(scoreboard);
    }
    
    public void updateAllScoreboards() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            updateScoreboard(player);
        }
    }
    
    public void startUpdateTask() {
        int updateInterval = plugin.getConfig().getInt("scoreboard.update-interval", 20);
        
        // Cancel existing task if any
        stopUpdateTask();
        
        // The same config value, in ticks, is used as both the initial delay and the period; the
        // default 20 ticks is about one second at the normal 20 ticks per second, and runTaskTimer
        // runs the update on the main server thread.
        updateTask = Bukkit.getScheduler().runTaskTimer(plugin, this::updateAllScoreboards, 
            updateInterval, updateInterval);
    }
    
    public void stopUpdateTask() {
        // Cancelling and clearing the field lets startUpdateTask call this first, so repeated
        // starts never leave two timers running.
        if (updateTask != null) {
            updateTask.cancel();
            updateTask = null;
        }
    }
}
