/*
 * Checks a remote endpoint for a newer plugin version and tells server operators when one exists.
 * When update-checker.enabled holds, the constructor registers the join listener, runs one check
 * at once on the constructing thread and schedules more on an async timer. Each check does an HTTP
 * GET, joins the body into one line, pulls three string fields out by text search and compares the
 * version segment by segment with the plugin's own. A newer version sets the flag and stores an
 * UpdateInfo, and joining players who are op or hold yleconomy.updates get a chat notice two
 * seconds later.
 */
package com.ixlevia.economy;

import com.ixlevia.economy.models.UpdateInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class UpdateChecker implements Listener {
    private final YLEconomy plugin;
    private final String currentVersion;
    private final String apiUrl;
    private final boolean checkEnabled;
    /**
     * Seconds between checks, from update-checker.check-interval; converted to ticks at 20 per
     * second when scheduled.
     */
    private final long checkInterval;
    private UpdateInfo lastUpdateInfo;
    /**
     * Only ever set to true; a later check that finds nothing newer leaves the earlier result in
     * place.
     */
    private boolean updateAvailable = false;

    public UpdateChecker(YLEconomy plugin) {
        this.plugin = plugin;
        this.currentVersion = plugin.getDescription().getVersion();
        this.apiUrl = plugin.getConfig().getString("update-checker.url", "https://minecraft.vendor.example/api/plugin-version/YLEconomy");
        this.checkEnabled = plugin.getConfig().getBoolean("update-checker.enabled", true);
        this.checkInterval = plugin.getConfig().getLong("update-checker.check-interval", 86400L); // 24 hours in seconds

        if (checkEnabled) {
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
            startUpdateChecker();
        }
    }

    /**
     * The first check blocks the thread that built this object for up to the 5 s connect and 5 s
     * read timeouts; later checks run off the main thread. Example: the default 86400 s becomes
     * 1,728,000 ticks for both the first delay and the period.
     */
    private void startUpdateChecker() {
        // İlk kontrolü hemen yap
        checkForUpdates();

        // Belirtilen aralıklarla güncelleme kontrolü yap
        new BukkitRunnable() {
            @Override
            public void run() {
                checkForUpdates();
            }
        }.runTaskTimerAsynchronously(plugin, checkInterval * 20L, checkInterval * 20L);
    }

    public void checkForUpdates() {
        try {
            // Any status other than HTTP 200 is only logged, and network errors end in the
            // IOException catch; in both cases the stored update state stays as it was.
            URL url = new URL(apiUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            if (conn.getResponseCode() == 200) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        // Lines are trimmed and joined without separators. parseUpdateResponse
                        // then drops the spaces around each colon for the extractors below.
                        response.append(responseLine.trim());
                    }

                    parseUpdateResponse(response.toString());
                }
            } else {
                plugin.getLogger().warning("Güncelleme kontrolü başarısız oldu. HTTP Hata Kodu: " + conn.getResponseCode());
            }
            conn.disconnect();
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Güncelleme kontrolü sırasında hata oluştu", e);
        }
    }

    private void parseUpdateResponse(String jsonResponse) {
        try {
            // API yanıtı JSON formatında olmalıdır
            // Örnek yanıt:
            // {
            //   "latest_version": "1.1.0",
            //   "download_url": "...",
            //   "changes": "Fixed bugs and added new features"
            // }

            // The extractors match "key":"value", so spaces around the colon are dropped first.
            jsonResponse = jsonResponse.replaceAll("\"\\s*:\\s*\"", "\":\"");
            // A null version, from a missing or empty latest_version, means no update is recorded;
            // the other two fields never come back null because they have fallbacks.
            String latestVersion = extractVersion(jsonResponse);
            String downloadUrl = extractDownloadUrl(jsonResponse);
            String changes = extractChanges(jsonResponse);

            if (latestVersion != null && isNewerVersion(latestVersion)) {
                updateAvailable = true;
                lastUpdateInfo = new UpdateInfo("YLEconomy", currentVersion, latestVersion, changes, downloadUrl);

                plugin.getLogger().info("Yeni bir güncelleme mevcut: " + latestVersion);
                plugin.getLogger().info("Şu anki sürüm: " + currentVersion);
                plugin.getLogger().info("İndirme URL: " + downloadUrl);
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Güncelleme bilgisi işlenirken hata oluştu", e);
        }
    }

    private String extractVersion(String json) {
        // indexOf gives -1 when the key is absent, and adding the 18 characters of the search text
        // gives 17, so only a value above 17 means the key was found. The value runs to the next
        // double quote, and an empty value gives null.
        int versionStart = json.indexOf("\"latest_version\":\"") + 18;
        if (versionStart > 17) {
            int versionEnd = json.indexOf("\"", versionStart);
            if (versionEnd > versionStart) {
                return json.substring(versionStart, versionEnd);
            }
        }
        return null;
    }

    private String extractDownloadUrl(String json) {
        // Same scheme with a 16-character search text, so 15 means the key is absent; an absent or
        // empty value falls back to a fixed project page link.
        int urlStart = json.indexOf("\"download_url\":\"") + 16;
        if (urlStart > 15) {
            int urlEnd = json.indexOf("\"", urlStart);
            if (urlEnd > urlStart) {
                return json.substring(urlStart, urlEnd);
            }
        }
        return "https://minecraft.vendor.example/plugins/YLEconomy";
    }
    
    private String extractChanges(String json) {
        // Same scheme with an 11-character search text, so 10 means the key is absent; an absent
        // or empty value gives a fixed default text.
        int changesStart = json.indexOf("\"changes\":\"") + 11;
        if (changesStart > 10) {
            int changesEnd = json.indexOf("\"", changesStart);
            if (changesEnd > changesStart) {
                return json.substring(changesStart, changesEnd);
            }
        }
        return "Yeni özellikler ve iyileştirmeler";
    }

    private boolean isNewerVersion(String latestVersion) {
        try {
            // Remove any non-numeric characters that might be in the version string
            String currentVersionClean = currentVersion.replaceAll("[^0-9.]", "");
            String latestVersionClean = latestVersion.replaceAll("[^0-9.]", "");
            
            // Split the version strings by dot and compare each segment
            String[] currentParts = currentVersionClean.split("\\.");
            String[] latestParts = latestVersionClean.split("\\.");

            // Segments compare as numbers, not as text: current 1.2.0 against latest 1.10 gives 10
            // > 2 at the second segment, so the result is true.
            for (int i = 0; i < Math.min(currentParts.length, latestParts.length); i++) {
                // A segment that is not a number, such as an empty one from two dots in a row, or
                // one too large for an int, throws and makes the comparison return false.
                int currentPart = Integer.parseInt(currentParts[i]);
                int latestPart = Integer.parseInt(latestParts[i]);

                if (latestPart > currentPart) {
                    return true;
                } else if (latestPart < currentPart) {
                    return false;
                }
            }

            // If we get here, the versions match so far, but the latest might have more segments;
            // only a non-zero one makes it newer (1.0.0 equals 1.0)
            for (int i = currentParts.length; i < latestParts.length; i++) {
                // Example: current 1.0 against latest 1.0.1 reaches here, and the third segment,
                // 1, makes it newer; when the current version has the extra segments, as with
                // 1.0.1 against 1.0, this loop does not run and the result is false.
                if (Integer.parseInt(latestParts[i]) > 0) {
                    return true;
                }
            }
            return false;
        } catch (NumberFormatException e) {
            // If there's an error parsing the version, log it
            plugin.getLogger().warning("Sürüm karşılaştırması yapılırken hata oluştu: " + e.getMessage());
            return false; // Assume false to avoid false positive
        }
    }
    
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // The 40-tick delay runs the notice on the main thread two seconds after the join; the
        // flag is checked now, but the message is built later from lastUpdateInfo.
        Player player = event.getPlayer();
        
        // Eğer güncelleme varsa ve oyuncu adminse veya updates iznine sahipse bildir
        if (updateAvailable && (player.isOp() || player.hasPermission("yleconomy.updates"))) {
            // Oyuncu tamamen sunucuya katıldıktan 2 saniye sonra bildir
            Bukkit.getScheduler().runTaskLater(plugin, () -> sendUpdateNotification(player), 40L);
        }
    }
    
    /**
     * Oyuncuya güncelleme bildirimi gönderir
     *
     * @param player Bildirimi alacak oyuncu
     */
    private void sendUpdateNotification(Player player) {
        // Sends nothing unless an update has been recorded; the & colour codes are translated to
        // chat colours before sending.
        if (lastUpdateInfo != null) {
            player.sendMessage("");
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&6&l[YLEconomy] &r&eYeni bir güncelleme mevcut!"));
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&fŞu anki sürüm: &7" + currentVersion));
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&fYeni sürüm: &a" + lastUpdateInfo.getNewVersion()));
            
            if (lastUpdateInfo.getChanges() != null && !lastUpdateInfo.getChanges().isEmpty()) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&fDeğişiklikler: &7" + lastUpdateInfo.getChanges()));
            }
            
            if (lastUpdateInfo.getDownloadUrl() != null && !lastUpdateInfo.getDownloadUrl().isEmpty()) {
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', "&fİndirmek için: &b" + lastUpdateInfo.getDownloadUrl()));
            }
            
            player.sendMessage("");
        }
    }
    
    /**
     * Güncelleme var mı kontrolü
     *
     * @return Güncelleme varsa true, yoksa false
     */
    public boolean isUpdateAvailable() {
        return updateAvailable;
    }
    
    /**
     * Son güncelleme bilgilerini alır
     *
     * @return Güncelleme bilgisi veya güncelleme yoksa null
     */
    public UpdateInfo getLastUpdateInfo() {
        // Null until a check finds a newer version; after that it holds the most recent newer
        // result.
        return lastUpdateInfo;
    }
}
