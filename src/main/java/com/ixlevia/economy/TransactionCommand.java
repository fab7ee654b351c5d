package com.ixlevia.economy;

import com.ixlevia.economy.models.Transaction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * İşlem geçmişi komutunu yöneten sınıf
 */
public class TransactionCommand implements CommandExecutor, TabCompleter {
    
    private final YLEconomy plugin;
    private static final int ITEMS_PER_PAGE = 10;
    
    public TransactionCommand(YLEconomy plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Varsayılan parametreler
        int page = 1;
        OfflinePlayer targetPlayer;
        // The GUI setting only applies to players; console senders always get the text listing
        // from the branch below.
        boolean useGUI = plugin.getConfig().getBoolean("transactions.use-gui", true);
        
        // Parametre kontrolü
        if (args.length > 0) {
            // tx page ile ya da tab ile önerilen tx <sayfa> ile çağrılmışsa
            if (isInteger(args[0]) || "page".equalsIgnoreCase(args[0]) && args.length > 1 && isInteger(args[1])) {
                // Reached only when the page argument already parsed as an int, so this cannot
                // throw. A non-integer second argument sends "page" down the player-name branch.
                page = Integer.parseInt(isInteger(args[0]) ? args[0] : args[1]);
                // "tx page N" and "tx N" always target the sender, so a console sender is asked to
                // name a player.
                targetPlayer = (sender instanceof Player) ? (OfflinePlayer)sender : null;
                
                if (targetPlayer == null) {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("console-specify-player")));
                    return true;
                }
            } 
            // tx <oyuncu> ile çağrılmışsa
            else {
                String playerName = args[0];
                targetPlayer = Bukkit.getOfflinePlayer(playerName);
                
                // Names of players who have never joined are rejected here, before any permission
                // check.
                if (targetPlayer == null || !targetPlayer.hasPlayedBefore()) {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("player-not-found")));
                    return true;
                }
                
                // Başka oyuncunun işlemlerini görme izni kontrolü
                boolean isSelf = sender instanceof Player && targetPlayer.getUniqueId().equals(((Player) sender).getUniqueId());
                boolean hasPermission = sender.hasPermission("yleconomy.transactions.others");
                
                // Viewing your own history by name needs no permission, but anyone else's needs
                // yleconomy.transactions.others. Console is never isSelf, so it needs the
                // permission too.
                if (!isSelf && !hasPermission) {
                    sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("no-permission")));
                    return true;
                }
                
                // tx <oyuncu> <sayfa> ile çağrılmışsa
                if (args.length > 1 && isInteger(args[1])) {
                    // An unparsable page argument is ignored, and page stays 1.
                    page = Integer.parseInt(args[1]);
                }
            }
        } 
        // tx ile çağrılmışsa (kendi işlemleri)
        else {
            targetPlayer = (sender instanceof Player) ? (OfflinePlayer)sender : null;
            
            if (targetPlayer == null) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("console-specify-player")));
                return true;
            }
        }
        
        // Sayfa sayısını düzelt
        if (page < 1) {
            // Zero and negative pages, which isInteger accepts (e.g. -3), become 1. The upper
            // bound is clamped later, once the entry count is known.
            page = 1;
        }
        
        // GUI açıksa ve gönderen oyuncuysa GUI, aksi halde metin formatı kullan
        if (useGUI && sender instanceof Player) {
            // Oyuncuya işlem geçmişini GUI ile göster
            showTransactionsGUI((Player) sender, targetPlayer);
        } else {
            // Metin formatında göster
            showTransactionsText(sender, targetPlayer, page);
        }
        
        return true;
    }
    
    /**
     * İşlem geçmişini GUI ile göster
     * 
     * @param player GUI'yi görüntüleyecek oyuncu
     * @param targetPlayer İşlem geçmişi alınacak oyuncu
     */
    private void showTransactionsGUI(Player player, OfflinePlayer targetPlayer) {
        // GUI sınıfından bir kez nesne oluşturup açıyoruz
        TransactionGUI gui = new TransactionGUI(plugin, player, targetPlayer);
        // The page argument is not passed on, so the GUI always opens on its first page.
        gui.open();
    }
    
    /**
     * İşlem geçmişini metin formatında göster
     * 
     * @param sender Komutu çalıştıran
     * @param targetPlayer İşlem geçmişi alınacak oyuncu
     * @param page Gösterilecek sayfa
     */
    private void showTransactionsText(CommandSender sender, OfflinePlayer targetPlayer, int page) {
        TransactionManager transactionManager = plugin.getTransactionManager();
        
        // A missing or disabled manager reports the feature as off rather than showing an empty
        // history.
        if (transactionManager == null || !transactionManager.isEnabled()) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("feature-disabled")));
            return;
        }
        
        // The list is copied so the reverse below leaves the returned list's order alone. The
        // result is newest-first only if the manager returns oldest first.
        List<Transaction> transactions = new ArrayList<>(transactionManager.getPlayerTransactions(targetPlayer));
        
        // Ters sırada sırala (en yeniden en eskiye)
        Collections.reverse(transactions);
        
        // İşlem yoksa
        if (transactions.isEmpty()) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("transaction-no-history")));
            return;
        }
        
        // Sayfalama hesapla
        int totalPages = (int) Math.ceil((double) transactions.size() / ITEMS_PER_PAGE);
        // For example, 23 entries give ceil(2.3) = 3 pages, and a request for page 7 shows page 3.
        // totalPages is at least 1 here because the empty case returned above.
        if (page > totalPages) {
            page = totalPages;
        }
        
        // Page 3 of 23 entries covers indices 20 to 22. endIndex is capped at the list size for a
        // short last page.
        int startIndex = (page - 1) * ITEMS_PER_PAGE;
        int endIndex = Math.min(startIndex + ITEMS_PER_PAGE, transactions.size());
        
        // Başlık
        sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("transaction-history-title")));
        
        // Tarih formatı
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        
        // İşlem kayıtlarını listele
        for (int i = startIndex; i < endIndex; i++) {
            Transaction tx = transactions.get(i);
            
            // A new SimpleDateFormat is built per call, and the pattern uses the JVM default time
            // zone.
            String date = dateFormat.format(tx.getTimestamp());
            String type = getTypeDisplay(tx.getType());
            // The text view always rounds the amount to two decimals.
            String amount = String.format("%.2f", tx.getAmount());
            String currency = tx.getCurrency();
            String description = tx.getDescription();
            
            String message = plugin.getMessage("transaction-entry")
                    .replace("%date%", date)
                    .replace("%type%", type)
                    .replace("%amount%", amount)
                    .replace("%currency%", currency)
                    .replace("%description%", description);
            
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
        }
        
        // Sayfa bilgisi
        if (totalPages > 1) {
            // The page footer appears only when there is more than one page.
            String pageInfo = plugin.getMessage("transaction-page")
                    .replace("%page%", String.valueOf(page))
                    .replace("%total%", String.valueOf(totalPages));
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', pageInfo));
        }
    }
    
    /**
     * İşlem tipini görüntülenecek şekilde döndür
     * 
     * @param type İşlem tipi
     * @return Görüntülenecek işlem tipi
     */
    private String getTypeDisplay(Transaction.TransactionType type) {
        // Önce dil dosyasından işlem türleri için ayarları kontrol et
        switch (type) {
            case DEPOSIT:
                // Each type falls back to the given English text when its message key is absent.
                // Types not listed show their enum name.
                return plugin.getMessage("transaction-type-deposit", "Deposit Money");
            case WITHDRAW:
                return plugin.getMessage("transaction-type-withdraw", "Withdrawal");
            case TRANSFER_SENT:
                return plugin.getMessage("transaction-type-transfer-sent", "Send Transfer");
            case TRANSFER_RECEIVED:
                return plugin.getMessage("transaction-type-transfer-received", "Transfer Recruitment");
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
     * String'in integer olup olmadığını kontrol et
     * 
     * @param str Kontrol edilecek string
     * @return Integer ise true, değilse false
     */
    private boolean isInteger(String str) {
        try {
            // Values outside int range throw NumberFormatException and count as not an integer.
            // Negative numbers pass.
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // The first argument offers online player names only to senders allowed to view others,
        // plus pages 1 to 10. The second offers 1 to 10. Neither depends on how many pages
        // actually exist.
        if (args.length == 1) {
            // Oyuncu isimleri
            if (sender.hasPermission("yleconomy.transactions.others")) {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    completions.add(player.getName());
                }
            }
            
            // Sayfa numaralarını (1-10 arası)
            completions.addAll(IntStream.rangeClosed(1, 10)
                    .mapToObj(Integer::toString)
                    .collect(Collectors.toList()));
        } else if (args.length == 2) {
            // Sayfa numaraları
            completions.addAll(IntStream.rangeClosed(1, 10)
                    .mapToObj(Integer::toString)
                    .collect(Collectors.toList()));
        }
        
        return completions;
    }
}
