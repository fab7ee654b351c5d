/*
 * Registers this server's update endpoint with a remote registration service and records update
 * notifications delivered to it. The constructor reads the webhook settings once. When they are
 * enabled, it schedules registerWebhook on an async task so the HTTP round trip stays off the
 * calling thread, then replays any notification saved in update_info.yml on the calling thread.
 * handleUpdateNotification pulls string fields out of the JSON with extractValue, stores them
 * through saveUpdateInfo and schedules the UpdateChecker on the main thread. checkStoredUpdateInfo
 * rereads that file and either runs the checker or deletes the file once it is 30 days old.
 */
package com.ixlevia.economy;

import com.ixlevia.economy.models.UpdateInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Webhook üzerinden güncelleme bildirimleri alınmasını yöneten sınıf
 */
public class WebhookHandler {
    
    private final YLEconomy plugin;
    private final File updateInfoFile;
    /**
     * Read once here; later config changes do not affect it, and handleUpdateNotification does not
     * consult it.
     */
    private final boolean webhookEnabled;
    /**
     * Read once from webhook.api-key and sent in the registration JSON body.
     */
    private String apiKey;
    private static final String WEBHOOK_REGISTER_URL = "https://updates.example/api/webhook/register";
    
    public WebhookHandler(YLEconomy plugin) {
        this.plugin = plugin;
        this.updateInfoFile = new File(plugin.getDataFolder(), "update_info.yml");
        this.webhookEnabled = plugin.getConfig().getBoolean("webhook.enabled", false);
        this.apiKey = plugin.getConfig().getString("webhook.api-key", "");
        
        // Webhook desteği etkinse, webhook endpoint'ini kaydet
        if (webhookEnabled) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, this::registerWebhook);
            
            // Kaydedilmiş güncelleme bilgisini kontrol et
            if (updateInfoFile.exists()) {
                // Runs synchronously and may call checkForUpdates, so getUpdateChecker must
                // already return a checker here; YLEconomy creates it before this handler.
                checkStoredUpdateInfo();
            }
        }
    }
    
    /**
     * Webhook endpoint'ini kaydet
     */
    private void registerWebhook() {
        // Without a key no request is made; the warning is the only effect.
        if (apiKey == null || apiKey.isEmpty()) {
            plugin.getLogger().warning("Webhook kaydı yapılamadı: API anahtarı tanımlanmamış");
            return;
        }
        
        try {
            // webhook.register-url in the config overrides the built-in registration address.
            URL url = new URL(plugin.getConfig().getString("webhook.register-url", WEBHOOK_REGISTER_URL));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            
            // Sunucu bilgilerini topla
            String serverAddress = Bukkit.getServer().getIp();
            // An unset server IP makes getIp return an empty string, in which case localhost is
            // advertised.
            if (serverAddress == null || serverAddress.isEmpty()) {
                // Localhost kullan
                serverAddress = "localhost";
            }
            
            // Sunucu portunu al
            int serverPort = Bukkit.getServer().getPort();
            
            // Plugin webhook URL'ini oluştur
            String webhookUrl = "http://" + serverAddress + ":" + serverPort + "/yleconomy/update";
            
            // JSON verisini oluştur
            String json = String.format(
                    "{\"plugin_name\":\"YLEconomy\",\"webhook_url\":\"%s\",\"api_key\":\"%s\"}", 
                    webhookUrl, apiKey);
            
            // Veriyi gönder
            try (OutputStream os = conn.getOutputStream()) {
                // The body is written before getResponseCode, which completes the request and
                // reads the status.
                byte[] input = json.getBytes("utf-8");
                os.write(input, 0, input.length);
            }
            
            // Yanıtı kontrol et
            if (conn.getResponseCode() == 200) {
                try (BufferedReader br = new BufferedReader(
                        new InputStreamReader(conn.getInputStream(), "utf-8"))) {
                    StringBuilder response = new StringBuilder();
                    String responseLine;
                    while ((responseLine = br.readLine()) != null) {
                        // Response lines are trimmed and joined without separators, giving a
                        // single-line log entry.
                        response.append(responseLine.trim());
                    }
                    plugin.getLogger().info("Webhook kaydı başarılı: " + response.toString());
                }
            } else {
                plugin.getLogger().warning("Webhook kaydı başarısız oldu. HTTP Hata Kodu: " + conn.getResponseCode());
            }
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Webhook kaydı sırasında hata oluştu", e);
        }
    }
    
    /**
     * Sunucu güncelleme bildirimini al ve işle
     * 
     * @param updateInfoJson Güncelleme bilgisini içeren JSON stringi
     */
    public void handleUpdateNotification(String updateInfoJson) {
        try {
            // Alanları basit bir JSON ayrıştırma ile çıkar; extractValue matches "key":"value", so
            // the whitespace around each colon is dropped once here
            updateInfoJson = updateInfoJson.replaceAll("\"\\s*:\\s*\"", "\":\"");
            String pluginName = extractValue(updateInfoJson, "plugin_name");
            String oldVersion = extractValue(updateInfoJson, "old_version");
            String newVersion = extractValue(updateInfoJson, "new_version");
            String changes = extractValue(updateInfoJson, "changes");
            String downloadUrl = extractValue(updateInfoJson, "download_url");
            
            // Notifications for any other plugin name, or without a new_version string, are
            // dropped without a log entry; the remaining fields may be null.
            if (pluginName != null && pluginName.equals("YLEconomy") && newVersion != null) {
                // Güncelleme bilgisini kaydet
                UpdateInfo updateInfo = new UpdateInfo(pluginName, oldVersion, newVersion, changes, downloadUrl);
                // The file is written before the check is scheduled, so it persists even if the
                // check fails or the server stops first.
                saveUpdateInfo(updateInfo);
                
                // Güncelleme kontrolünü yap
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        // runTask moves the check onto the main server thread at the next tick, so
                        // this method may be called from any thread.
                        plugin.getUpdateChecker().checkForUpdates();
                    }
                }.runTask(plugin);
                
                plugin.getLogger().info("Yeni bir güncelleme bildirimi alındı: " + newVersion);
            }
        } catch (Exception e) {
            // This also catches a null input, which fails at replaceAll.
            plugin.getLogger().log(Level.WARNING, "Güncelleme bildirimi işlenirken hata oluştu", e);
        }
    }
    
    // Basit bir JSON ayrıştırma yardımcı metodu
    private String extractValue(String json, String key) {
        // This matches only string values written as "key":"value" (handleUpdateNotification
        // drops the whitespace around the colon first). Numbers or null yield null. The value ends
        // at the next quote character.
        String keyQuoted = "\"" + key + "\":\"";
        // When the key is absent, indexOf returns -1 and start lands one below the pattern length,
        // which the next check turns into null; for new_version the pattern is 15 characters, so
        // start is 14.
        int start = json.indexOf(keyQuoted) + keyQuoted.length();
        if (start < keyQuoted.length()) return null;
        
        int end = json.indexOf("\"", start);
        // Without a closing quote after the value there is nothing to cut, so null is returned.
        if (end < 0) return null;
        
        return json.substring(start, end);
    }
    
    /**
     * Güncelleme bilgisini dosyaya kaydet
     */
    private void saveUpdateInfo(UpdateInfo updateInfo) {
        try {
            // A fresh configuration replaces the whole file on save, so only the latest
            // notification is kept; fields that are null are left out.
            YamlConfiguration config = new YamlConfiguration();
            
            config.set("plugin_name", updateInfo.getPluginName());
            config.set("old_version", updateInfo.getOldVersion());
            config.set("new_version", updateInfo.getNewVersion());
            config.set("changes", updateInfo.getChanges());
            config.set("download_url", updateInfo.getDownloadUrl());
            // Epoch milliseconds, read back by checkStoredUpdateInfo to age the notification.
            config.set("notification_time", System.currentTimeMillis());
            
            config.save(updateInfoFile);
        } catch (IOException e) {
            // Save failures are only logged; handleUpdateNotification still schedules the check.
            plugin.getLogger().log(Level.WARNING, "Güncelleme bilgisi kaydedilirken hata oluştu", e);
        }
    }
    
    /**
     * Kaydedilen güncelleme bilgisini kontrol et
     */
    private void checkStoredUpdateInfo() {
        try {
            // loadConfiguration yields an empty configuration for an unreadable file, so the null
            // checks below then skip all work.
            YamlConfiguration config = YamlConfiguration.loadConfiguration(updateInfoFile);
            
            String pluginName = config.getString("plugin_name");
            String oldVersion = config.getString("old_version");
            String newVersion = config.getString("new_version");
            String changes = config.getString("changes");
            String downloadUrl = config.getString("download_url");
            
            // Unlike handleUpdateNotification, this does not compare the plugin name; both fields
            // only need to be present.
            if (pluginName != null && newVersion != null) {
                new UpdateInfo(pluginName, oldVersion, newVersion, changes, downloadUrl);
                // A missing time reads as 0, which is older than any window, so such a file is
                // deleted below.
                long notificationTime = config.getLong("notification_time", 0);
                
                // Güncelleme bildirimi 30 günden eski değilse kontrol et
                long currentTime = System.currentTimeMillis();
                long DAY_IN_MILLIS = 24 * 60 * 60 * 1000;
                // The window is 30 × 86,400,000 = 2,592,000,000 ms. A notification saved ten days
                // earlier (864,000,000 ms) triggers a check, while one saved 31 days earlier
                // removes the file.
                if (currentTime - notificationTime < 30 * DAY_IN_MILLIS) {
                    // Güncelleme kontrolünü yap
                    plugin.getUpdateChecker().checkForUpdates();
                } else {
                    // Bildirimi temizle
                    updateInfoFile.delete();
                }
            }
        } catch (Exception e) {
            // Any exception, including one thrown by checkForUpdates, is logged, so construction
            // continues.
            plugin.getLogger().log(Level.WARNING, "Kaydedilmiş güncelleme bilgisi kontrol edilirken hata oluştu", e);
        }
    }
}
