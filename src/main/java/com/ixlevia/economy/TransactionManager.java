/*
 * Keeps an in-memory history of economy transactions per player UUID, stores it in
 * transactions.yml in the plugin data folder, and returns it to callers. The single instance comes
 * from initialize, which reads the transactions.* config keys, loads the file once and starts a
 * save every 6000 ticks; getInstance returns null until then. createTransaction and createTransfer
 * append to each player's list and cap its length, the query methods read that list, and
 * saveTransactions rewrites the whole file from memory. When transactions.enabled is false nothing
 * is loaded or scheduled, and each public method returns null or an empty list, or does nothing.
 */
package com.ixlevia.economy;

import com.ixlevia.economy.models.Transaction;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Oyuncuların ekonomi işlemlerini (para transferleri, eklemeler ve çıkarmalar) 
 * kaydetmek ve yönetmek için kullanılan sınıf.
 */
public class TransactionManager {
    /**
     * Shared instance; it stays null until initialize runs, and getInstance returns whatever is
     * held here.
     */
    private static TransactionManager instance;
    
    private final YLEconomy plugin;
    
    /**
     * Each list keeps entries in the order they were added or read from the file, so index 0 is
     * the oldest entry; the trimming in createTransaction depends on that.
     */
    private Map<UUID, List<Transaction>> playerTransactions;
    private File transactionsFile;
    /**
     * Loaded once in the constructor and read only by loadTransactions; saves build a fresh
     * YamlConfiguration instead of updating this one.
     */
    private YamlConfiguration transactionsConfig;
    private boolean enabled;
    /**
     * Cap from transactions.max-per-player (default 50), enforced only when a transaction is
     * added, not when the file is loaded.
     */
    private int maxTransactionsPerPlayer;
    private boolean logToConsole;
    /**
     * Read only on a normal save; during shutdown saveTransactions always writes on the calling
     * thread.
     */
    private boolean asyncSave; // Asenkron kaydetme seçeneği

    /**
     * TransactionManager sınıfını başlatır ve tekil örnek olarak ayarlar
     *
     * @param plugin Ana plugin örneği
     * @return TransactionManager örneği
     */
    public static TransactionManager initialize(YLEconomy plugin) {
        // Only the first call constructs; later calls return the existing instance and ignore
        // their plugin argument.
        if (instance == null) {
            instance = new TransactionManager(plugin);
        }
        return instance;
    }

    /**
     * TransactionManager sınıfının tekil örneğini döndürür
     *
     * @return TransactionManager örneği (daha önce başlatılmış olmalı)
     */
    public static TransactionManager getInstance() {
        return instance;
    }

    /**
     * Yapıcı metot (constructor) - doğrudan çağrılmaması için private
     */
    private TransactionManager(YLEconomy plugin) {
        this.plugin = plugin;
        
        // A concurrent map of copy-on-write lists, because the periodic save walks them on a
        // scheduler thread while transactions are added from other threads.
        this.playerTransactions = new ConcurrentHashMap<>();
        
        // YAML dosyasını oluştur
        this.transactionsFile = new File(plugin.getDataFolder(), "transactions.yml");
        // If the file cannot be created, the error is only logged and construction carries on.
        if (!this.transactionsFile.exists()) {
            try {
                this.transactionsFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create transactions.yml file: " + e.getMessage());
            }
        }
        
        this.transactionsConfig = YamlConfiguration.loadConfiguration(this.transactionsFile);
        
        // Config ayarları
        this.enabled = plugin.getConfig().getBoolean("transactions.enabled", true);
        this.maxTransactionsPerPlayer = plugin.getConfig().getInt("transactions.max-per-player", 50);
        this.logToConsole = plugin.getConfig().getBoolean("transactions.log-to-console", false);
        this.asyncSave = plugin.getConfig().getBoolean("transactions.async-save", true);
        
        // Sistem etkin değilse başlatma işlemlerini atle
        if (!this.enabled) {
            plugin.getLogger().info("Transaction logging system disabled.");
            // Returning here skips both loading and the periodic save, and saveTransactions also
            // returns early, so with the system off the file is left untouched.
            return;
        }
        
        // Kaydedilmiş işlemleri yükle
        loadTransactions();
        
        // Periyodik olarak kaydet (her 5 dakikada bir)
        new BukkitRunnable() {
            @Override
            public void run() {
                // The timer already runs off the main thread; with asyncSave on, saveTransactions
                // then queues one more async task that does the actual writing.
                saveTransactions();
            }
        }.runTaskTimerAsynchronously(plugin, 6000L, 6000L); // 5 dakika (20 tick/sn * 60 sn * 5)
        
        plugin.getLogger().info("Transaction system enabled. Max transactions per player: " + 
            maxTransactionsPerPlayer + ", Async save: " + (asyncSave ? "enabled" : "disabled"));
    }
    
    /**
     * Kaydedilmiş işlemleri dosyadan yükler
     */
    private void loadTransactions() {
        // Player verileri işlenir
        ConfigurationSection playersSection = transactionsConfig.getConfigurationSection("players");
        // Expects the layout players.<player uuid>.transactions.<transaction uuid> with the fields
        // that saveTransactions writes; a file with no players section loads nothing.
        if (playersSection == null) {
            return;
        }
        
        for (String playerIdStr : playersSection.getKeys(false)) {
            try {
                // A key that is not a UUID throws here and is caught at the bottom of the loop, so
                // only that player is skipped, with a warning.
                UUID playerId = UUID.fromString(playerIdStr);
                ConfigurationSection playerSection = playersSection.getConfigurationSection(playerIdStr);
                if (playerSection == null) {
                    continue;
                }
                
                // Filled in the order the file lists the transaction keys.
                List<Transaction> transactions = new CopyOnWriteArrayList<>();
                ConfigurationSection transactionsSection = playerSection.getConfigurationSection("transactions");
                
                if (transactionsSection != null) {
                    for (String transactionIdStr : transactionsSection.getKeys(false)) {
                        try {
                            ConfigurationSection txSection = transactionsSection.getConfigurationSection(transactionIdStr);
                            if (txSection == null) {
                                continue;
                            }
                            
                            double amount = txSection.getDouble("amount");
                            String currency = txSection.getString("currency", "");
                            // An unknown type name makes valueOf throw, and the catch at the end
                            // of this entry logs it and drops only this transaction; a missing
                            // type falls back to SYSTEM.
                            Transaction.TransactionType type = Transaction.TransactionType.valueOf(txSection.getString("type", "SYSTEM"));
                            String description = txSection.getString("description", "");
                            long timestamp = txSection.getLong("timestamp", 0);
                            
                            // Yeni bir transaction oluşturup meta verilerini sonradan ayarla
                            Transaction transaction = new Transaction(
                                playerId, amount, currency, type, description);
                            
                            // ID ve timestamp değerlerini ayarla
                            try {
                                UUID id = UUID.fromString(transactionIdStr);
                                // The new object already has its own id, so a key that parses as a
                                // UUID overwrites it by reflection; a key that does not parse
                                // keeps the generated id, which is the one written on the next
                                // save.
                                setTransactionId(transaction, id);
                            } catch (IllegalArgumentException e) {
                                // Geçersiz UUID, varsayılanı koru
                            }
                            
                            // A missing or zero timestamp keeps the timestamp the new object
                            // already has instead of a stored one.
                            if (timestamp > 0) {
                                setTransactionTimestamp(transaction, new Date(timestamp));
                            }
                            
                            // İlişki ve kaynak bilgilerini ekleyelim (eğer var ise)
                            String relatedIdStr;
                            // A related id that is missing, empty or not a UUID leaves the link
                            // unset.
                            if ((relatedIdStr = txSection.getString("relatedTransaction")) != null && !relatedIdStr.isEmpty()) {
                                try {
                                    UUID relatedId = UUID.fromString(relatedIdStr);
                                    transaction.setRelatedTransactionId(relatedId);
                                } catch (IllegalArgumentException e) {
                                    // Geçersiz UUID, atla
                                }
                            }
                            
                            String source;
                            // An empty source, which is also the default when the key is absent,
                            // leaves the source name as the new object has it.
                            if (!(source = txSection.getString("source", "")).isEmpty()) {
                                transaction.setSourceName(source);
                            }
                            
                            transactions.add(transaction);
                        } catch (Exception e) {
                            plugin.getLogger().warning("Error loading transaction " + transactionIdStr + 
                                " for player " + playerIdStr + ": " + e.getMessage());
                        }
                    }
                }
                
                // Stored even when no transaction was read, so a player section that holds only
                // bad entries still counts in the record total logged below.
                playerTransactions.put(playerId, transactions);
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid UUID in transactions.yml: " + playerIdStr);
            }
        }
        
        plugin.getLogger().info("Loaded " + playerTransactions.size() + 
            " player transaction records with " + 
            playerTransactions.values().stream().mapToInt(List::size).sum() + " total transactions.");
    }
    
    /**
     * İşlemleri YAML dosyasına kaydeder
     */
    public void saveTransactions() {
        // Each save serialises the whole map into a new YamlConfiguration and overwrites the file;
        // players whose list is empty are left out of it.
        if (!enabled) {
            return;
        }
        
        // Sunucu kapatılırken asenkron işlemler çalışmayabilir, bu yüzden kapatma sürecindeysek doğrudan senkron kaydediyoruz
        if (!plugin.isEnabled()) {
            // Senkron kaydet - kapatma sürecinde olduğumuz için
            YamlConfiguration config = new YamlConfiguration();
            // Same layout and fields as the asynchronous branch below: the key is the transaction
            // id, the timestamp is stored as epoch milliseconds, and relatedTransaction and source
            // are written only when present.
            ConfigurationSection playersSection = config.createSection("players");
            
            for (Map.Entry<UUID, List<Transaction>> entry : playerTransactions.entrySet()) {
                UUID playerId = entry.getKey();
                List<Transaction> transactions = entry.getValue();
                
                if (transactions.isEmpty()) {
                    continue;
                }
                
                ConfigurationSection playerSection = playersSection.createSection(playerId.toString());
                ConfigurationSection transactionsSection = playerSection.createSection("transactions");
                
                for (Transaction transaction : transactions) {
                    ConfigurationSection txSection = transactionsSection.createSection(
                        transaction.getId().toString());
                    
                    txSection.set("amount", transaction.getAmount());
                    txSection.set("currency", transaction.getCurrency());
                    txSection.set("type", transaction.getType().name());
                    txSection.set("description", transaction.getDescription());
                    txSection.set("timestamp", transaction.getTimestamp().getTime());
                    
                    if (transaction.getRelatedTransactionId() != null) {
                        txSection.set("relatedTransaction", transaction.getRelatedTransactionId().toString());
                    }
                    
                    if (transaction.getSourceName() != null && !transaction.getSourceName().isEmpty()) {
                        txSection.set("source", transaction.getSourceName());
                    }
                }
            }
            
            try {
                config.save(transactionsFile);
                plugin.getLogger().info("Saved transactions data during shutdown.");
            } catch (IOException e) {
                plugin.getLogger().severe("Could not save transactions.yml: " + e.getMessage());
            }
            return;
        }
        
        // Normal çalışırken asenkron kaydetme
        Runnable saveTask = () -> {
            // Iterating the concurrent map and its copy-on-write lists reads a snapshot of each
            // list, so transactions added while this runs may or may not be included, and no
            // exception is thrown.
            YamlConfiguration config = new YamlConfiguration();
            ConfigurationSection playersSection = config.createSection("players");
            
            for (Map.Entry<UUID, List<Transaction>> entry : playerTransactions.entrySet()) {
                UUID playerId = entry.getKey();
                List<Transaction> transactions = entry.getValue();
                
                if (transactions.isEmpty()) {
                    continue;
                }
                
                ConfigurationSection playerSection = playersSection.createSection(playerId.toString());
                ConfigurationSection transactionsSection = playerSection.createSection("transactions");
                
                for (Transaction transaction : transactions) {
                    ConfigurationSection txSection = transactionsSection.createSection(
                        transaction.getId().toString());
                    
                    txSection.set("amount", transaction.getAmount());
                    txSection.set("currency", transaction.getCurrency());
                    txSection.set("type", transaction.getType().name());
                    txSection.set("description", transaction.getDescription());
                    txSection.set("timestamp", transaction.getTimestamp().getTime());
                    
                    if (transaction.getRelatedTransactionId() != null) {
                        txSection.set("relatedTransaction", transaction.getRelatedTransactionId().toString());
                    }
                    
                    if (transaction.getSourceName() != null && !transaction.getSourceName().isEmpty()) {
                        txSection.set("source", transaction.getSourceName());
                    }
                }
            }
            
            try {
                config.save(transactionsFile);
                // Success is logged only when debug is set, which keeps the five-minute saves
                // quiet; the shutdown branch always logs.
                if (plugin.getConfig().getBoolean("debug", false)) {
                    plugin.getLogger().info("Saved transactions data.");
                }
            } catch (IOException e) {
                plugin.getLogger().severe("Could not save transactions.yml: " + e.getMessage());
            }
        };
        
        // With asyncSave off, the write runs on the calling thread, which for the timer is already
        // an async scheduler thread.
        if (asyncSave) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, saveTask);
        } else {
            saveTask.run();
        }
    }
    
    /**
     * Sistem aktif mi?
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Yeni bir işlem oluşturur ve kaydeder
     */
    public Transaction createTransaction(OfflinePlayer player, double amount, String currency, Transaction.TransactionType type, String description) {
        // Returns null when the system is disabled, so callers must check the result before using
        // it.
        if (!enabled) {
            return null;
        }
        
        UUID playerId = player.getUniqueId();
        Transaction transaction = new Transaction(playerId, amount, currency, type, description);
        
        // Oyuncu adını kaynak bilgisi olarak ekle (yardımcı bilgi olarak)
        if (player.isOnline()) {
            // An online OfflinePlayer is cast to Player to read the live name; when offline,
            // getName may be null, and that null is stored as the source.
            transaction.setSourceName(((Player) player).getName());
        } else {
            transaction.setSourceName(player.getName());
        }
        
        // computeIfAbsent creates the list atomically, so two first transactions for the same
        // player end up in one list.
        playerTransactions.computeIfAbsent(playerId, k -> new CopyOnWriteArrayList<>()).add(transaction);
        
        // Oyuncunun en eski işlemlerini sınırla - maksimum sınıra ulaşıldığında eski işlem silinir
        List<Transaction> transactions = playerTransactions.get(playerId);
        // Removes from the front, where the oldest entries sit. Example: with the default cap of
        // 50, the 51st add leaves size 51, one remove(0) runs and the earliest transaction is
        // gone; a cap of 0 empties the list right after each add.
        while (transactions.size() > maxTransactionsPerPlayer) {
            transactions.remove(0);
        }
        
        // İşlemi konsola kaydet (opsiyonel)
        if (logToConsole) {
            String playerName = player.getName();
            // Two decimal places, so an amount of 3.5 is logged as 3.50.
            String formattedAmount = String.format("%.2f", amount);
            plugin.getLogger().info("Transaction: " + playerName + " " + type.name() + " " + 
                formattedAmount + " " + currency + " - " + description);
        }
        
        return transaction;
    }
    
    /**
     * İki oyuncu arasındaki para transferini kaydeder
     */
    public Map.Entry<Transaction, Transaction> createTransfer(OfflinePlayer sender, OfflinePlayer receiver, double amount, String currency, String description) {
        // Returns null when disabled; otherwise both entries exist, since createTransaction
        // returns null only in that same case.
        if (!enabled) {
            return null;
        }
        
        // Gönderen için transfer işlemi
        Transaction senderTx = createTransaction(sender, amount, currency, 
                Transaction.TransactionType.TRANSFER_SENT, description + " -> " + 
                (receiver.getName() != null ? receiver.getName() : "Unknown"));
        
        // Alıcı için transfer işlemi
        Transaction receiverTx = createTransaction(receiver, amount, currency, 
                Transaction.TransactionType.TRANSFER_RECEIVED, description + " <- " + 
                (sender.getName() != null ? sender.getName() : "Unknown"));
        
        // İlişkili işlemlere birbirlerinin ID'lerini kaydet
        senderTx.setRelatedTransactionId(receiverTx.getId());
        // The two entries are linked both ways only after both exist, because each one needs the
        // other's generated id.
        receiverTx.setRelatedTransactionId(senderTx.getId());
        
        // Kaynak isimlerini ekle
        senderTx.setSourceName(receiver.getName() != null ? receiver.getName() : "Unknown");
        // Overwrites the owner's own name set by createTransaction, so the source of a transfer
        // entry is the other party; any console line already logged still names the list owner.
        receiverTx.setSourceName(sender.getName() != null ? sender.getName() : "Unknown");
        
        // The key is the sender's entry and the value is the receiver's. Example: A pays B 10 with
        // description "rent"; A's list gets TRANSFER_SENT "rent -> B" and B's gets
        // TRANSFER_RECEIVED "rent <- A", both with amount 10, so the direction is carried by the
        // type, not the sign.
        return Map.entry(senderTx, receiverTx);
    }
    
    /**
     * Bir oyuncunun tüm işlemlerini döndürür
     */
    public List<Transaction> getPlayerTransactions(OfflinePlayer player) {
        if (!enabled) {
            return new ArrayList<>();
        }
        
        UUID playerId = player.getUniqueId();
        // Returns the stored list object itself when the player has one; otherwise a new empty
        // ArrayList that is not put into the map.
        return playerTransactions.getOrDefault(playerId, new ArrayList<>());
    }
    
    /**
     * Belirli bir türdeki işlemleri döndürür
     */
    public List<Transaction> getPlayerTransactionsByType(OfflinePlayer player, Transaction.TransactionType type) {
        if (!enabled) {
            return new ArrayList<>();
        }
        
        UUID playerId = player.getUniqueId();
        List<Transaction> transactions = playerTransactions.getOrDefault(playerId, new ArrayList<>());
        
        // Builds a new list that holds only entries whose type is the same enum constant.
        return transactions.stream()
                .filter(tx -> tx.getType() == type)
                .collect(Collectors.toList());
    }
    
    /**
     * Bir oyuncunun son X işlemini döndürür
     */
    public List<Transaction> getLastTransactions(OfflinePlayer player, int count) {
        if (!enabled) {
            return new ArrayList<>();
        }
        
        List<Transaction> allTransactions = getPlayerTransactions(player);
        // A count of zero or less gives an empty list. Sorting works on a copy, newest timestamp
        // first, and the result is a subList view of that copy. Example: with five entries, count
        // 3 gives the three latest and count 10 gives all five.
        if (allTransactions.isEmpty() || count <= 0) {
            return new ArrayList<>();
        }
        
        // Copy yaparak original listeyi değiştirmeyelim
        ArrayList<Transaction> sortedTransactions = new ArrayList<>(allTransactions);
        
        // Tarihe göre büyükten küçüğe (en son işlemler önce) sırala
        sortedTransactions.sort((tx1, tx2) -> tx2.getTimestamp().compareTo(tx1.getTimestamp()));
        
        // Görüntülenecek işlem sayısını belirle
        int numToReturn = Math.min(count, sortedTransactions.size());
        
        // Son N işlemi döndür
        return sortedTransactions.subList(0, numToReturn);
    }
    
    /**
     * İşlemin ID alanını reflection ile ayarlar
     */
    private void setTransactionId(Transaction transaction, UUID id) {
        try {
            // Looks up the field named id declared on Transaction and makes it writable; if that
            // fails, the error is logged and the transaction keeps the id it already had.
            Field idField = Transaction.class.getDeclaredField("id");
            idField.setAccessible(true);
            idField.set(transaction, id);
        } catch (Exception e) {
            plugin.getLogger().warning("Could not set transaction ID: " + e.getMessage());
        }
    }
    
    /**
     * İşlemin zaman damgası alanını reflection ile ayarlar
     */
    private void setTransactionTimestamp(Transaction transaction, Date timestamp) {
        try {
            // Same approach for the field named timestamp; on failure the current timestamp stays.
            Field timestampField = Transaction.class.getDeclaredField("timestamp");
            timestampField.setAccessible(true);
            timestampField.set(transaction, timestamp);
        } catch (Exception e) {
            plugin.getLogger().warning("Could not set transaction timestamp: " + e.getMessage());
        }
    }
}
