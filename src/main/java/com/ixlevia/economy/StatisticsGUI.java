/*
 * Shows a 54-slot chest inventory that summarises one player's economy: a head with their UUID and
 * online status, their wallet balance, bank details when the bank is enabled, and top job task
 * progress when the job manager is enabled. A single instance is created through initialize, which
 * also registers it as an event listener. Its click handler cancels clicks in any view whose title
 * matches the GUI title, so items cannot be moved out. Text comes from plugin messages with '&'
 * colour codes translated first and placeholders filled in afterwards.
 */
package com.ixlevia.economy;

import com.ixlevia.economy.models.Bank;
import com.ixlevia.economy.models.BankAccount;
import com.ixlevia.economy.models.Job;
import com.ixlevia.economy.models.PlayerJob;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class StatisticsGUI implements Listener {
    /**
     * Groups thousands and keeps two decimals, for example 1234.5 becomes "1,234.50".
     */
    private static final DecimalFormat FORMAT = new DecimalFormat("#,##0.00");
    /**
     * A fixed title that the click handler accepts alongside the configured one.
     */
    private static final String GUI_TITLE = "§6Ekonomi İstatistikleri";
    
    private final YLEconomy plugin;
    
    private static StatisticsGUI instance;
    
    private StatisticsGUI(YLEconomy plugin) {
        this.plugin = plugin;
        // Registering in the constructor is why the constructor is private; the null check in
        // initialize keeps registration to a single time.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }
    
    /**
     * Only the first call creates the instance, and later calls return it and ignore their
     * argument; getInstance returns null until this has run once.
     */
    public static StatisticsGUI initialize(YLEconomy plugin) {
        if (instance == null) {
            instance = new StatisticsGUI(plugin);
        }
        return instance;
    }
    
    public static StatisticsGUI getInstance() {
        return instance;
    }
    
    public void openGUI(Player player, OfflinePlayer target) {
        String guiTitle = ChatColor.translateAlternateColorCodes('&', plugin.getMessage("stats-gui-title", "&6Economy Statistics"));
        // A null holder and 54 slots, which is six rows of nine; slot 4 is the middle of the top
        // row, and slots 20, 22 and 24 are spread across the third row.
        Inventory gui = Bukkit.createInventory(null, 54, guiTitle);
        
        // Oyuncu kafası
        ItemStack playerHead = createPlayerHead(target);
        gui.setItem(4, playerHead);
        
        // Ekonomi istatistikleri
        String economyInfoTitle = ChatColor.translateAlternateColorCodes('&', plugin.getMessage("stats-economy-info-title", "&e&lEconomy Information"));
        // Colour codes are translated before the placeholders are replaced, so an '&' in a balance
        // or currency name stays literal.
        String economyInfoLore = ChatColor.translateAlternateColorCodes('&', plugin.getMessage("stats-economy-info-balance", "&7Balance: &6%balance% %currency%"))
                .replace("%balance%", FORMAT.format(plugin.getEconomy().getBalance(target)))
                .replace("%currency%", plugin.getEconomy().currencyNamePlural());
        
        ItemStack economyInfo = createItem(
            Material.GOLD_INGOT,
            economyInfoTitle,
            economyInfoLore
        );
        gui.setItem(20, economyInfo);
        
        // Banka istatistikleri (eğer etkinse)
        if (Bank.getInstance().isEnabled()) {
            // With the bank enabled but no account found, the chest shows a single "no account"
            // line instead of the details.
            BankAccount account = Bank.getInstance().getAccount(target.getUniqueId());
            ArrayList<String> bankLore = new ArrayList<>();
            
            if (account != null) {
                String defaultCurrency = plugin.getConfig().getString("currency.name", "Young Lion Minecoin");
                String accountTypeFormat = ChatColor.translateAlternateColorCodes('&', plugin.getMessage("stats-bank-info-account-type", "&7Account Type: &6%type%"));
                String balanceFormat = ChatColor.translateAlternateColorCodes('&', plugin.getMessage("stats-bank-info-balance", "&7Balance: &6%balance% %currency%"));
                String interestFormat = ChatColor.translateAlternateColorCodes('&', plugin.getMessage("stats-bank-info-interest", "&7Interest Rate: &6%rate%%"));
                String nextInterestFormat = ChatColor.translateAlternateColorCodes('&', plugin.getMessage("stats-bank-info-next-interest", "&7Next Interest: &6%time%"));
                
                bankLore.add(accountTypeFormat.replace("%type%", account.getAccountType().getName()));
                bankLore.add(balanceFormat
                        .replace("%balance%", FORMAT.format(account.getBalance(defaultCurrency)))
                    .replace("%currency%", defaultCurrency));
                bankLore.add(interestFormat
                    .replace("%rate%", FORMAT.format(Bank.getInstance().getInterestRate() * 100 * account.getAccountType().getInterestMultiplier())));
                
                // Sonraki faiz zamanını hesapla
                long nextInterest = (account.getLastInterestTime() + Bank.getInstance().getRawInterestInterval() - System.currentTimeMillis()) / (60 * 1000);
                if (nextInterest > 0) {
                    bankLore.add(nextInterestFormat.replace("%time%", formatTime(nextInterest)));
                } else {
                    bankLore.add(nextInterestFormat.replace("%time%", ChatColor.translateAlternateColorCodes('&', plugin.getMessage("stats-bank-info-ready", "Ready!"))));
                }
            } else {
                bankLore.add(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("stats-bank-info-no-account", "&7This player has no bank account.")));
            }
            
            String bankInfoTitle = ChatColor.translateAlternateColorCodes('&', plugin.getMessage("stats-bank-info-title", "&e&lBank Information"));
            ItemStack bankInfo = createItem(
                Material.CHEST,
                bankInfoTitle,
                bankLore
            );
            gui.setItem(22, bankInfo);
        }
        
        // Meslek istatistikleri
        if (plugin.getJobManager() != null && plugin.getJobManager().isEnabled()) {
            List<PlayerJob> playerJobs = plugin.getJobManager().getPlayerJobs(target.getUniqueId());
            
            ArrayList<String> jobLore = new ArrayList<>();
            // A player with no jobs gets a single explanatory line instead of per-job entries.
            if (playerJobs.isEmpty()) {
                jobLore.add(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("stats-jobs-no-jobs", "&7This player has not joined any jobs.")));
            } else {
                for (PlayerJob playerJob : playerJobs) {
                    Job job = plugin.getJobManager().getJob(playerJob.getJobId());
                    // Job IDs with no matching Job definition are skipped without adding any lore.
                    if (job == null) continue;
                    
                    String jobEntryFormat = ChatColor.translateAlternateColorCodes('&', plugin.getMessage("stats-jobs-entry", "&6%job%&7:"));
                    jobLore.add(jobEntryFormat.replace("%job%", job.getName()));
                    
                    Map<String, Integer> progress = playerJob.getProgress();
                    // Only the three tasks with the highest counts are listed, in descending
                    // order; for example {a=5, b=12, c=3, d=8} lists b, d and then a.
                    if (!progress.isEmpty()) {
                        // En çok ilerleme kaydedilen ilk 3 görev
                        progress.entrySet().stream()
                            .sorted((e1, e2) -> e2.getValue().compareTo(e1.getValue()))
                            .limit(3)
                            .forEach(entry -> {
                                String taskFormat = ChatColor.translateAlternateColorCodes('&', plugin.getMessage("stats-jobs-task-progress", "  &7%task%: &e%count%"));
                                jobLore.add(taskFormat
                                    .replace("%task%", entry.getKey())
                                    .replace("%count%", String.valueOf(entry.getValue())));
                            });
                    }
                    // An empty lore line separates one job's block from the next.
                    jobLore.add("");
                }
            }
            
            String jobInfoTitle = ChatColor.translateAlternateColorCodes('&', plugin.getMessage("stats-jobs-info-title", "&e&lJob Information"));
            ItemStack jobInfo = createItem(
                Material.DIAMOND_PICKAXE,
                jobInfoTitle,
                jobLore
            );
            gui.setItem(24, jobInfo);
        }
        
        // Boş yuvaları cam ile doldur
        ItemStack glass = createItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        // The fill runs after every section item is placed, so only slots still empty at that
        // point get glass.
        for (int i = 0; i < gui.getSize(); i++) {
            if (gui.getItem(i) == null) {
                gui.setItem(i, glass);
            }
        }
        
        player.openInventory(gui);
    }
    
    private ItemStack createPlayerHead(OfflinePlayer player) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) head.getItemMeta();
        // Setting the owning player makes the head display the target's skin.
        meta.setOwningPlayer(player);
        
        String titleFormat = ChatColor.translateAlternateColorCodes('&', plugin.getMessage("stats-player-title", "&6&l%player% &e&lStatistics"));
        meta.setDisplayName(titleFormat.replace("%player%", player.getName()));
        
        ArrayList<String> lore = new ArrayList<>();
        String uuidFormat = ChatColor.translateAlternateColorCodes('&', plugin.getMessage("stats-player-uuid", "&7UUID: &f%uuid%"));
        lore.add(uuidFormat.replace("%uuid%", String.valueOf(player.getUniqueId())));
        
        // The status reflects whether the target is online when the chest is opened and is not
        // refreshed while it stays open.
        if (player.isOnline()) {
            String statusOnline = ChatColor.translateAlternateColorCodes('&', plugin.getMessage("stats-player-status-online", "&7Status: &aOnline"));
            lore.add(statusOnline);
        } else {
            String statusOffline = ChatColor.translateAlternateColorCodes('&', plugin.getMessage("stats-player-status-offline", "&7Status: &cOffline"));
            lore.add(statusOffline);
        }
        
        meta.setLore(lore);
        head.setItemMeta(meta);
        return head;
    }
    
    private ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }
    
    /**
     * Varargs overload that wraps the lines into a list for the main createItem; with no lines the
     * item gets an empty lore list.
     */
    private ItemStack createItem(Material material, String name, String... lore) {
        return createItem(material, name, Arrays.asList(lore));
    }
    
    /**
     * Under 60 minutes only minutes are shown, for example 1 gives "1 minute" and 45 gives "45
     * minutes".
     */
    private String formatTime(long minutes) {
        if (minutes < 60) {
            String minuteFormat = plugin.getMessage("time-minute", "%d minute");
            String minutesFormat = plugin.getMessage("time-minutes", "%d minutes");
            // Each message format is used with String.format, so it must contain exactly one %d
            // for the number.
            return String.format(minutes == 1 ? minuteFormat : minutesFormat, minutes);
        }
        // From 60 minutes up the value is split into hours and leftover minutes, for example 61
        // gives "1 hour 1 minute" and 120 gives just "2 hours".
        long hours = minutes / 60;
        long remainingMinutes = minutes % 60;
        String hourFormat = plugin.getMessage("time-hour", "%d hour");
        String hoursFormat = plugin.getMessage("time-hours", "%d hours");
        String minuteFormat = plugin.getMessage("time-minute", "%d minute");
        String minutesFormat = plugin.getMessage("time-minutes", "%d minutes");
        
        String result = String.format(hours == 1 ? hourFormat : hoursFormat, hours);
        if (remainingMinutes > 0) {
            result += " " + String.format(remainingMinutes == 1 ? minuteFormat : minutesFormat, remainingMinutes);
        }
        return result;
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // The configured title is rebuilt with the same message key, default and colour
        // translation as in openGUI, so the two strings compare equal.
        String guiTitle = ChatColor.translateAlternateColorCodes('&', plugin.getMessage("stats-gui-title", "&6Economy Statistics"));
        if (event.getView().getTitle().equals(guiTitle) || event.getView().getTitle().equals(GUI_TITLE)) {
            // Cancelling covers every click while this view is open, including clicks in the
            // viewer's own inventory section.
            event.setCancelled(true);
        }
    }
}
