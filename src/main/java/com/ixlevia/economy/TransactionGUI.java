/*
 * Builds a paged chest-inventory view of one player's transaction history for a viewing player.
 * The constructor reads the title, createInventory fixes the row count and items per page,
 * refreshTransactions loads the list newest first and computes the last page index, and
 * updateItems draws the current page with a navigation row at the bottom; open then shows that
 * inventory. The transactions are loaded only during construction, so nextPage and previousPage
 * redraw from that cached list. A static map keyed by the viewer's UUID lets other code look up
 * the open GUI with getOpenGui, and remove drops the entry.
 */
package com.ixlevia.economy;

import com.ixlevia.economy.models.Transaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * İşlem geçmişini GUI olarak gösteren sınıf
 */
public class TransactionGUI {
    
    private final YLEconomy plugin;
    private final Player viewer;
    private final OfflinePlayer targetPlayer;
    /**
     * Created once in createInventory and reused; paging only rewrites its slots.
     */
    private Inventory inventory;
    /**
     * Kept newest first; it is empty when the transaction manager is missing or disabled.
     */
    private List<Transaction> transactions;
    /**
     * Zero-based page index, shown to the player as page + 1.
     */
    private int page = 0;
    /**
     * Zero-based index of the last page, 0 when there are no transactions.
     */
    private int maxPage = 0;
    /**
     * createInventory replaces this 45 with the value from the configured rows before the
     * transactions are counted into pages.
     */
    private int itemsPerPage = 45; // Varsayılan olarak 9x5 = 45 item/sayfa
    
    // Açık GUI takibi için statik harita
    private static final Map<UUID, TransactionGUI> openGuis = new HashMap<>();
    
    /**
     * İşlem GUI'si yapıcı metodu
     * 
     * @param plugin Plugin örneği
     * @param viewer GUI'yi görüntüleyen oyuncu
     * @param targetPlayer İşlemleri gösterilecek oyuncu
     */
    public TransactionGUI(YLEconomy plugin, Player viewer, OfflinePlayer targetPlayer) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.targetPlayer = targetPlayer;
        
        // createInventory loads the transactions once the rows fix the page size, before it
        // draws, because updateItems reads the list.
        String guiTitle = ChatColor.translateAlternateColorCodes('&', 
                plugin.getConfig().getString("transactions.gui.title", "&8İşlem Geçmişi"));
        
        // Envanteri oluştur
        createInventory(guiTitle);
        
        // Açık GUI'yi kaydet
        openGuis.put(viewer.getUniqueId(), this);
    }
    
    /**
     * İşlem geçmişini yeniler
     */
    private void refreshTransactions() {
        TransactionManager transactionManager = plugin.getTransactionManager();
        
        // When this check fails, maxPage and page keep their current values, which are 0 during
        // construction.
        if (transactionManager != null && transactionManager.isEnabled()) {
            this.transactions = new ArrayList<>(transactionManager.getPlayerTransactions(targetPlayer));
            
            // En yeniden en eskiye sırala
            Collections.reverse(transactions);
            
            // Maksimum sayfa sayısını hesapla
            this.maxPage = transactions.isEmpty() ? 0 : (int) Math.ceil((double) transactions.size() / itemsPerPage) - 1;
            
            // Mevcut sayfayı sınırla
            if (page > maxPage) {
                // Clamps a page beyond the end; for example 46 transactions at 45 per page give
                // ceil(46/45) - 1 = 1, so a page of 3 becomes 1.
                page = maxPage;
            }
            // The clamp above never produces a negative value, so this only catches a page that
            // was already negative.
            if (page < 0) {
                page = 0;
            }
        } else {
            // With an empty list, updateItems shows the single no-history item and no navigation
            // row.
            transactions = new ArrayList<>();
        }
    }
    
    /**
     * Envanteri oluşturur
     * 
     * @param title Envanter başlığı
     */
    private void createInventory(String title) {
        // Config'den satır sayısını al, varsayılan 6
        int rows = Math.min(6, Math.max(1, plugin.getConfig().getInt("transactions.gui.rows", 6)));
        // After clamping to 1..6, a configured 1 is raised to 2 so one content row stays above the
        // navigation row; rows 1 give 9 items per page, and rows 10 are cut to 6, giving 45.
        if (rows < 2) {
            rows = 2; // En az 2 satır (biri içerik, biri navigasyon için)
        }
        
        // Navigasyon için son satırı ayır
        itemsPerPage = (rows - 1) * 9;
        
        // İşlem geçmişini al ve kaydet
        refreshTransactions();
        
        // The size is always a multiple of 9, which is the layout the slot arithmetic in
        // updateItems relies on.
        inventory = Bukkit.createInventory(null, rows * 9, title);
        // Must run after refreshTransactions, because drawing reads both the list and maxPage.
        updateItems();
    }
    
    /**
     * Envanterdeki eşyaları günceller
     */
    private void updateItems() {
        // Clearing first removes the previous page's items and buttons, so an arrow that no longer
        // applies disappears.
        inventory.clear();
        
        // Eğer işlem yoksa
        if (transactions.isEmpty()) {
            ItemStack noTransactionsItem = new ItemStack(Material.BARRIER);
            ItemMeta meta = noTransactionsItem.getItemMeta();
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', 
                    plugin.getMessage("transaction-no-history", "İşlem geçmişi bulunamadı")));
            noTransactionsItem.setItemMeta(meta);
            
            // Slot 13 is the middle of the second row; with only two rows that is the bottom row,
            // which otherwise stays empty because the method returns before drawing navigation.
            inventory.setItem(13, noTransactionsItem);
            return;
        }
        
        // Mevcut sayfadaki işlemleri göster
        int startIndex = page * itemsPerPage;
        // For example page 1 with 45 per page and 50 transactions gives indexes 45 to 49, so five
        // items are drawn.
        int endIndex = Math.min((page + 1) * itemsPerPage, transactions.size());
        
        for (int i = startIndex; i < endIndex; i++) {
            Transaction transaction = transactions.get(i);
            ItemStack itemStack = createTransactionItem(transaction);
            
            // Slots run from 0 up to itemsPerPage - 1, filling rows left to right from the top.
            int slot = i - startIndex;
            // itemsPerPage equals the inventory size minus 9, so every item on the page passes
            // this test.
            if (slot < inventory.getSize() - 9) { // Son satırı atla (navigasyon için)
                inventory.setItem(slot, itemStack);
            }
        }
        
        // Navigasyon eşyaları (son satır)
        int lastRow = inventory.getSize() - 9;
        
        // Önceki sayfa butonu
        if (page > 0) {
            ItemStack prevPageStack = new ItemStack(Material.ARROW);
            ItemMeta meta = prevPageStack.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', 
                        plugin.getMessage("gui-previous-page", "Previous Page")));
                prevPageStack.setItemMeta(meta);
            }
            
            // lastRow is the first slot of the bottom row; offsets 3, 4 and 5 put the previous
            // arrow, page info and next arrow side by side in the middle.
            inventory.setItem(lastRow + 3, prevPageStack);
        }
        
        // Sayfa bilgisi
        ItemStack infoStack = new ItemStack(Material.PAPER);
        ItemMeta infoMeta = infoStack.getItemMeta();
        if (infoMeta != null) {
            // Both indexes are zero-based, so 1 is added to each; with 46 transactions on the
            // first page this reads 1/2.
            infoMeta.setDisplayName(ChatColor.GOLD + "Page " + (page + 1) + "/" + (maxPage + 1));
            
            List<String> lore = new ArrayList<>();
            lore.add(ChatColor.GRAY + "Total transactions: " + transactions.size());
            
            infoMeta.setLore(lore);
            infoStack.setItemMeta(infoMeta);
        }
        inventory.setItem(lastRow + 4, infoStack);
        
        // Sonraki sayfa butonu
        if (page < maxPage) {
            ItemStack nextPageStack = new ItemStack(Material.ARROW);
            ItemMeta meta = nextPageStack.getItemMeta();
            if (meta != null) {
                meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', 
                        plugin.getMessage("gui-next-page", "Next Page")));
                nextPageStack.setItemMeta(meta);
            }
            
            inventory.setItem(lastRow + 5, nextPageStack);
        }
        
        // Kapat butonu
        ItemStack closeStack = new ItemStack(Material.BARRIER);
        ItemMeta closeMeta = closeStack.getItemMeta();
        if (closeMeta != null) {
            closeMeta.setDisplayName(ChatColor.translateAlternateColorCodes('&', 
                    plugin.getMessage("gui-close", "Close")));
            closeStack.setItemMeta(closeMeta);
        }
        // Offset 8 is the rightmost slot of the bottom row.
        inventory.setItem(lastRow + 8, closeStack);
    }
    
    /**
     * İşlem için GUI eşyası oluşturur
     * 
     * @param transaction İşlem
     * @return Oluşturulan eşya
     */
    private ItemStack createTransactionItem(Transaction transaction) {
        // İşlem türüne göre eşya tipini belirle
        Material material;
        // Each known type gets its own icon; SYSTEM and any other type fall through to a book.
        switch (transaction.getType()) {
            case DEPOSIT:
                material = Material.EMERALD;
                break;
            case WITHDRAW:
                material = Material.REDSTONE;
                break;
            case TRANSFER_SENT:
                material = Material.GOLD_INGOT;
                break;
            case TRANSFER_RECEIVED:
                material = Material.GOLD_NUGGET;
                break;
            case JOB_PAYMENT:
                material = Material.DIAMOND_PICKAXE;
                break;
            case BANK_INTEREST:
                material = Material.GOLD_BLOCK;
                break;
            case SHOP_PURCHASE:
                material = Material.CHEST;
                break;
            case SHOP_SALE:
                material = Material.HOPPER;
                break;
            default:
                material = Material.BOOK;
                break;
        }
        
        ItemStack itemStack = new ItemStack(material);
        ItemMeta meta = itemStack.getItemMeta();
        
        // Without item meta the icon is returned bare, with no name or lore.
        if (meta == null) {
            return itemStack;
        }
        
        // İşlem adını ayarla
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String dateStr = dateFormat.format(transaction.getTimestamp());
        
        // The %date% and %type% placeholders are replaced before color codes are translated, so
        // colors written in the format still apply.
        String nameFormat = plugin.getConfig().getString("transactions.gui.item-name-format", "&e%date% - %type%");
        nameFormat = nameFormat
                .replace("%date%", dateStr)
                .replace("%type%", getTransactionTypeName(transaction.getType()));
        
        meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', nameFormat));
        
        // İşlem detaylarını açıklamaya ekle
        List<String> lore = new ArrayList<>();
        List<String> configLore = plugin.getConfig().getStringList("transactions.gui.item-lore");
        
        // An empty or absent lore list in the config selects these built-in lines.
        if (configLore.isEmpty()) {
            // Varsayılan lore
            lore.add(ChatColor.GRAY + "Amount: " + ChatColor.GREEN + transaction.getAmount() + " " + transaction.getCurrency());
            lore.add(ChatColor.GRAY + "Type: " + ChatColor.AQUA + getTransactionTypeName(transaction.getType()));
            lore.add(ChatColor.GRAY + "Description: " + ChatColor.WHITE + transaction.getDescription());
            
            // The source line is added only when a source name is present and non-empty.
            if (transaction.getSourceName() != null && !transaction.getSourceName().isEmpty()) {
                lore.add(ChatColor.GRAY + "Source: " + ChatColor.WHITE + transaction.getSourceName());
            }
        } else {
            // Config'den lore al ve değişkenleri uygula
            for (String line : configLore) {
                // Placeholders are replaced as plain text before color codes are translated; a
                // missing source name becomes an empty string.
                line = line
                        .replace("%amount%", String.format("%.2f", transaction.getAmount()))
                        .replace("%currency%", transaction.getCurrency())
                        .replace("%type_name%", getTransactionTypeName(transaction.getType()))
                        .replace("%description%", transaction.getDescription())
                        .replace("%source%", transaction.getSourceName() != null ? transaction.getSourceName() : "");
                
                lore.add(ChatColor.translateAlternateColorCodes('&', line));
            }
        }
        
        meta.setLore(lore);
        itemStack.setItemMeta(meta);
        
        return itemStack;
    }
    
    /**
     * İşlem türünün okunabilir adını döndür
     * 
     * @param type İşlem türü
     * @return Okunabilir işlem türü
     */
    private String getTransactionTypeName(Transaction.TransactionType type) {
        // Each case reads a message key with an English fallback; a type without a case shows its
        // enum constant name.
        switch (type) {
            case DEPOSIT:
                return plugin.getMessage("transaction-type-deposit", "Deposit");
            case WITHDRAW:
                return plugin.getMessage("transaction-type-withdraw", "Withdrawal");
            case TRANSFER_SENT:
                return plugin.getMessage("transaction-type-transfer-sent", "Transfer Sent");
            case TRANSFER_RECEIVED:
                return plugin.getMessage("transaction-type-transfer-received", "Transfer Received");
            case JOB_PAYMENT:
                return plugin.getMessage("transaction-type-job-payment", "Job Payment");
            case BANK_INTEREST:
                return plugin.getMessage("transaction-type-bank-interest", "Bank Interest");
            case SHOP_PURCHASE:
                return plugin.getMessage("transaction-type-shop-purchase", "Shop Purchase");
            case SHOP_SALE:
                return plugin.getMessage("transaction-type-shop-sale", "Shop Sale");
            case SYSTEM:
                return plugin.getMessage("transaction-type-system", "System Transaction");
            default:
                return type.name();
        }
    }
    
    /**
     * GUI'yi açar
     */
    public void open() {
        // Shows the inventory built in the constructor; opening again does not reload the
        // transactions.
        viewer.openInventory(inventory);
    }
    
    /**
     * Sonraki sayfaya geçer
     */
    public void nextPage() {
        // On the last page this does nothing and the inventory is not redrawn.
        if (page < maxPage) {
            page++;
            updateItems();
        }
    }
    
    /**
     * Önceki sayfaya döner
     */
    public void previousPage() {
        // On the first page this does nothing and the inventory is not redrawn.
        if (page > 0) {
            page--;
            updateItems();
        }
    }
    
    /**
     * Açık GUI kaydını kaldırır
     */
    public void remove() {
        // The entry stays in the map until this is called; building a new GUI for the same viewer
        // replaces the old entry.
        openGuis.remove(viewer.getUniqueId());
    }
    
    /**
     * Oyuncunun açık GUI'sini al
     * 
     * @param uuid Oyuncu UUID'si
     * @return Açık GUI, yoksa null
     */
    public static TransactionGUI getOpenGui(UUID uuid) {
        // Returns null when the viewer has no registered GUI.
        return openGuis.get(uuid);
    }
}
