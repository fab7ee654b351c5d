package com.ixlevia.economy;

import com.ixlevia.economy.models.BankAccount;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Ana YLEconomy sınıfı - Kendi özel dosyasına sahip Vault API implementasyonu
 */
public class YLEconomy extends JavaPlugin implements Listener {

    /**
     * Assigned first in onEnable, because VaultModernSupport's constructor reads it during
     * setupEconomy.
     */
    private static YLEconomy instance;
    private YLEconomyProvider economyProvider;
    private VaultModernSupport modernVaultSupport;
    private ScoreboardManager scoreboardManager;
    private JobManager jobManager;
    private StatisticsGUI statisticsGUI;
    private TransactionManager transactionManager;
    private LanguageManager languageManager;
    private BukkitTask interestTask;
    private boolean modernVaultEnabled = false;
    private com.ixlevia.economy.models.Bank bankManager;
    private UpdateChecker updateChecker;
    private WebhookHandler webhookHandler;
    
    @Override
    public void onEnable() {
        // This must precede setupEconomy, which builds VaultModernSupport.
        instance = this;
        
        // Konfigürasyon dosyasını oluştur veya güncelle
        saveDefaultConfig();
        // Reloading after saveDefaultConfig ensures the in-memory config is loaded from the file
        // just written when none existed.
        reloadConfig();
        
        // Dil yöneticisini başlat
        languageManager = LanguageManager.initialize(this);
        
        // Vault plugin kontrolü
        if (!setupEconomy()) {
            // Setup fails only when the Vault plugin is absent. Returning here leaves most
            // managers null, which is why onDisable and onPlayerJoin null-check each one.
            getLogger().severe("Vault plugin not found! Disabling plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        
        // Banka sistemini başlat
        bankManager = com.ixlevia.economy.models.Bank.initialize(this);
        // Bank.initialize must run before any Bank.getInstance() call below, including the ones
        // inside the interest task.
        if (bankManager.isEnabled()) {
            // Tüm hesapları para birimi formatına göre standartlaştır
            int standardizedAccounts = bankManager.standardizeAllCurrencies();
            if (standardizedAccounts > 0) {
                getLogger().info("Standardized currencies for " + standardizedAccounts + " accounts");
            }
        }
        
        if (com.ixlevia.economy.models.Bank.getInstance().isEnabled()) {
            // The rate is stored as a fraction, so 0.05 logs as "5.00".
            String interestRateFormatted = String.format("%.2f", com.ixlevia.economy.models.Bank.getInstance().getInterestRate() * 100);
            long intervalMinutes = com.ixlevia.economy.models.Bank.getInstance().getInterestInterval();
            getLogger().info("Bank system enabled. Interest rate: " + interestRateFormatted + "%, Interval: " + intervalMinutes + " minutes");
            // Faiz görevini başlat (dakikayı tick'e çevir)
            startInterestTask();
        } else {
            getLogger().info("Bank system disabled.");
        }
        
        // Meslek sistemini başlat
        jobManager = JobManager.initialize(this);
        
        // İşlem yöneticisini başlat
        transactionManager = TransactionManager.initialize(this);
        
        // İstatistik GUI'sini başlat
        statisticsGUI = StatisticsGUI.initialize(this);
        
        // Meslek komutu
        if (jobManager.isEnabled()) {
            // getCommand returns null for a command not declared in plugin.yml, so each
            // registration checks it first.
            if (getCommand("jobs") != null) {
                getCommand("jobs").setExecutor(new JobCommand(this));
                // The executor and the tab completer are separate JobCommand instances.
                getCommand("jobs").setTabCompleter(new JobCommand(this));
            } else {
                getLogger().warning("Jobs command not registered in plugin.yml, jobs command will not be available.");
            }
        }
        
        // İstatistik komutları
        if (getCommand("ecostats") != null) {
            getCommand("ecostats").setExecutor(new StatisticsCommand(this));
        } else {
            getLogger().warning("Ecostats command not registered in plugin.yml, ecostats command will not be available.");
        }
        
        if (getCommand("stats") != null) {
            getCommand("stats").setExecutor(new StatisticsCommand(this));
        } else {
            getLogger().warning("Stats command not registered in plugin.yml, stats command will not be available.");
        }
        
        // İşlem komutları
        if (transactionManager.isEnabled() && getCommand("transactions") != null) {
            TransactionCommand transactionCommand = new TransactionCommand(this);
            getCommand("transactions").setExecutor(transactionCommand);
            getCommand("transactions").setTabCompleter(transactionCommand);
            getServer().getPluginManager().registerEvents(new TransactionGUIListener(this), this);
            getLogger().info("Transaction command and GUI registered.");
        }
        
        // Scoreboard sistemini başlat
        scoreboardManager = new ScoreboardManager();
        if (getConfig().getBoolean("scoreboard.enabled", true)) {
            scoreboardManager.startUpdateTask();
            getLogger().info("Scoreboard system enabled and started.");
        }
        
        // Player join event
        getServer().getPluginManager().registerEvents(this, this);
        
        // Economic komutu
        if (getCommand("economy") != null) {
            getCommand("economy").setExecutor(new EconomyCommand());
        } else {
            getLogger().warning("Economy command not registered in plugin.yml, economy command will not be available.");
        }
        
        // Bakiye komutu
        if (getCommand("balance") != null) {
            getCommand("balance").setExecutor(new EconomyCommand());
        } else {
            getLogger().warning("Balance command not registered in plugin.yml, balance command will not be available.");
        }
        
        // Ödeme komutu
        if (getCommand("pay") != null) {
            getCommand("pay").setExecutor(new EconomyCommand());
        } else {
            getLogger().warning("Pay command not registered in plugin.yml, pay command will not be available.");
        }
        
        // Admin komutu
        if (getCommand("ecoadmin") != null) {
            getCommand("ecoadmin").setExecutor(new AdminCommand());
        } else {
            getLogger().warning("Ecoadmin command not registered in plugin.yml, ecoadmin command will not be available.");
        }
        
        // Güncelleme kontrolü ayarlarını ekle
        getConfig().addDefault("update-checker.enabled", true);
        // These defaults apply only when the keys are absent from config.yml. 86400 seconds is 24
        // hours. UpdateChecker must be created before WebhookHandler, whose constructor may call
        // getUpdateChecker().checkForUpdates() immediately.
        getConfig().addDefault("update-checker.check-interval", 86400L); // 24 saat (saniye cinsinden)
        
        // Güncelleme kontrolü sistemini başlat
        updateChecker = new UpdateChecker(this);
        
        // Webhook işleyicisini başlat
        webhookHandler = new WebhookHandler(this);
        
        getLogger().info("YLEconomy successfully enabled!");
    }
    
    private boolean setupEconomy() {
        // Only the Vault plugin's presence is checked.
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            return false;
        }
        
        // Ekonomi servisi sağlayıcısını başlat
        economyProvider = new YLEconomyProvider();
        
        // Modern Vault desteği ekle
        try {
            // Adventure API'nin varlığını kontrol et
            Class.forName("net.kyori.adventure.text.Component");
            
            // Modern Vault desteği
            modernVaultSupport = new VaultModernSupport(economyProvider);
            // Highest priority makes this the registration that Vault consumers resolve for
            // Economy. Exactly one of the wrapper or the provider is registered.
            getServer().getServicesManager().register(Economy.class, modernVaultSupport, this, ServicePriority.Highest);
            // On the classic path this flag stays false and modernVaultSupport stays null.
            // onPlayerJoin requires both to be set before showing the HUD.
            modernVaultEnabled = true;
            getLogger().info("Vault Modern integration successful!");
        } catch (ClassNotFoundException e) {
            // Klasik Vault desteği
            getServer().getServicesManager().register(Economy.class, economyProvider, this, ServicePriority.Highest);
            // This is reached when the Adventure Component class is absent. The provider itself is
            // registered, and no balance is shown on join.
            getLogger().info("Vault Classic integration successful!");
        }
        
        return true;
    }
    
    private void startInterestTask() {
        if (com.ixlevia.economy.models.Bank.getInstance().isEnabled()) {
            // Faiz uygulamaları için zamanlayıcı (tick cinsinden)
            // 1 tick = 0.05 saniye olduğundan, saniye başına tick = 20
            long initialDelay = 20 * 60; // 1 dakika sonra başla
            long intervalMinutes = com.ixlevia.economy.models.Bank.getInstance().getInterestInterval();
            // At 20 ticks per second, the initial delay of 1200 ticks is one minute. An interval
            // of 60 minutes becomes 72,000 ticks.
            long intervalTicks = intervalMinutes * 20 * 60; // Dakika başına tick = 1200
            
            // The timer itself runs asynchronously and only queues a main-thread task. Interest
            // application, online-player messages and scoreboard updates all run inside that task.
            interestTask = new BukkitRunnable() {
                @Override
                public void run() {
                    // Ana thread'de çalıştır
                    Bukkit.getScheduler().runTask(YLEconomy.this, () -> {
                        // Faizi uygula
                        int updatedAccounts = com.ixlevia.economy.models.Bank.getInstance().applyInterest();
                        getLogger().info("Applied interest to " + updatedAccounts + " bank accounts.");
                        
                        // Oyunculara bilgi ver
                        for (Player player : Bukkit.getOnlinePlayers()) {
                            BankAccount account = com.ixlevia.economy.models.Bank.getInstance().getAccount(player.getUniqueId());
                            if (account != null) {
                                // The currency name here comes from currencyNameSingular, while
                                // the HUD uses getDefaultCurrency.
                                String defaultCurrency = economyProvider.currencyNameSingular();
                                double balance = account.getBalance(defaultCurrency);
                                // The effective rate is the bank rate times the account type
                                // multiplier. The balance already holds the interest, so a rate
                                // of 0.02 with a multiplier of 1.5 gives 0.03, and a balance of
                                // 1030 reports the 30.00 added to 1000.
                                double interestRate = com.ixlevia.economy.models.Bank.getInstance().getInterestRate() * account.getAccountType().getInterestMultiplier();
                                double interest = balance - balance / (1 + interestRate);
                                
                                // When the computed interest is zero or negative, no message is
                                // sent.
                                if (interest > 0) {
                                    // The fallback text is used when the key is missing from the
                                    // language file. '&' color codes are translated just before
                                    // sending.
                                    String message = getMessage("bank-interest-received", "&aReceived %amount% %currency% in interest from your bank account");
                                    message = message.replace("%amount%", String.format("%.2f", interest));
                                    message = message.replace("%currency%", defaultCurrency);
                                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
                                }
                            }
                        }
                        
                        // Scoreboardları güncelle
                        if (scoreboardManager != null) {
                            scoreboardManager.updateAllScoreboards();
                        }
                    });
                }
            }.runTaskTimerAsynchronously(this, initialDelay, intervalTicks);
            
            getLogger().info("Interest task started. Interval: " + intervalMinutes + " minutes (" + intervalTicks + " ticks).");
        }
    }
    
    /**
     * Belirli bir mesaj anahtarını getirir
     * 
     * @param path Mesaj yolu
     * @return Biçimlendirilmiş mesaj
     */
    public String getMessage(String path) {
        return languageManager.getMessage(path);
    }
    
    /**
     * Belirli bir mesaj anahtarını getirir, bulunamazsa varsayılan mesajı kullanır
     * 
     * @param path Mesaj yolu
     * @param defaultMessage Varsayılan mesaj
     * @return Biçimlendirilmiş mesaj
     */
    public String getMessage(String path, String defaultMessage) {
        return languageManager.getMessage(path, defaultMessage);
    }
    
    /**
     * Belirli bir mesaj anahtarını prefix ile birlikte döndürür
     * 
     * @param path Mesaj yolu
     * @return Biçimlendirilmiş mesaj
     */
    public String getPrefixedMessage(String path) {
        return languageManager.getPrefixedMessage(path);
    }
    
    /**
     * Belirli bir mesaj anahtarını getirir
     * 
     * @param path Mesaj yolu
     * @param replacements Yer tutucuları değiştir
     * @return Biçimlendirilmiş mesaj
     */
    public String getFormattedMessage(String path, String... replacements) {
        return languageManager.getFormattedMessage(path, replacements);
    }
    
    @Override
    public void onDisable() {
        // Meslek verilerini kaydet
        if (jobManager != null && jobManager.isEnabled()) {
            // Saves come first. Each manager is null-checked because onEnable may have returned
            // before creating it.
            jobManager.savePlayerData();
        }
        
        // İşlem verilerini kaydet
        if (transactionManager != null && transactionManager.isEnabled()) {
            transactionManager.saveTransactions();
        }
        
        // Zamanlanmış görevleri iptal et
        if (interestTask != null) {
            interestTask.cancel();
        }
        
        // Scoreboard güncelleme görevini durdur
        if (scoreboardManager != null) {
            scoreboardManager.stopUpdateTask();
        }
        
        getLogger().info("YLEconomy disabled. Goodbye!");
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Oyuncu scoreboard güncelleme
        if (scoreboardManager != null) {
            scoreboardManager.updateScoreboard(event.getPlayer());
        }
        
        // HUD'da bakiye gösterme özelliği (Sadece modern Vault için)
        if (modernVaultEnabled && modernVaultSupport != null) {
            // This runs only when Adventure was present at startup and the wrapper was registered.
            modernVaultSupport.showBalanceOnHud(event.getPlayer());
        }
    }
    
    public static YLEconomy getInstance() {
        return instance;
    }
    
    public YLEconomyProvider getEconomy() {
        return economyProvider;
    }
    
    public YLEconomyProvider getEconomyProvider() {
        // This returns the same provider as getEconomy.
        return economyProvider;
    }
    
    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }
    
    public JobManager getJobManager() {
        return jobManager;
    }
    
    public StatisticsGUI getStatisticsGUI() {
        return statisticsGUI;
    }
    
    public TransactionManager getTransactionManager() {
        return transactionManager;
    }
    
    public LanguageManager getLanguageManager() {
        return languageManager;
    }
    
    /**
     * Vault Modern desteğinin etkin olup olmadığını kontrol eder
     * 
     * @return Eğer Vault Modern desteği etkinse true
     */
    public boolean isModernVaultEnabled() {
        return modernVaultEnabled;
    }
    
    /**
     * Modern Vault desteğini döndürür
     * 
     * @return VaultModernSupport nesnesi veya null (eğer desteklenmiyorsa)
     */
    public VaultModernSupport getModernVaultSupport() {
        return modernVaultSupport;
    }
    
    /**
     * Güncelleme kontrolü sistemini döndürür
     * 
     * @return UpdateChecker nesnesi
     */
    public UpdateChecker getUpdateChecker() {
        return updateChecker;
    }
    
    /**
     * Webhook işleyicisini döndürür
     * 
     * @return WebhookHandler nesnesi
     */
    public WebhookHandler getWebhookHandler() {
        return webhookHandler;
    }
}
