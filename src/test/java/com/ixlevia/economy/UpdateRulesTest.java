/*
 * Exercises the version comparison and the notification handler against the plug-in in this JVM.
 * One server and one update server run for the whole class. newer() rewrites the answer, runs a
 * check at once and reads the result flag, so each call makes a single request.
 */
package com.ixlevia.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ConsoleServer;
import standin.UpdateServer;

/** The version and answer rules, through the plug-in running in this JVM. */
class UpdateRulesTest {
    @TempDir
    static Path folder;
    /**
     * Request log of the update server, read by counting "GET YLEconomy" lines.
     */
    static final ByteArrayOutputStream served = new ByteArrayOutputStream();
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static HttpServer updateServer;
    static ConsoleServer server;
    static Path releases;

    @BeforeAll
    static void start() throws Exception {
        releases = folder.resolve("releases.yml");
        // An empty mapping lists no release until newer() writes one.
        Files.writeString(releases, "{}");
        updateServer = UpdateServer.start(0, releases.toFile(), new PrintStream(served, true));
        Console.set(folder, "config.yml", "update-checker.url",
                "http://localhost:" + updateServer.getAddress().getPort() + "/api/plugin-version/YLEconomy");
        server = Console.start(folder, out);
    }

    @AfterAll
    static void stop() {
        server.stop();
        updateServer.stop(0);
    }

    /**
     * Returns whether the version now served counts as newer than the running one.
     */
    private static boolean newer(String version) throws Exception {
        Files.writeString(releases, "YLEconomy: {latest_version: '" + version + "'}");
        UpdateChecker checker = YLEconomy.getInstance().getUpdateChecker();
        checker.checkForUpdates();
        return checker.isUpdateAvailable();
    }

    @Test
    void onlyANumericallyHigherVersionCounts() throws Exception {
        // Equal, lower and shorter versions don't count. A non-numeric one logs a comparison error
        // and also doesn't count, while "v1.0.10" counts.
        assertFalse(newer("1.0.0"));
        assertFalse(newer("0.9.12"));
        assertFalse(newer("1.0"));
        assertFalse(newer("latest"));
        assertTrue(out.toString().contains("Sürüm karşılaştırması yapılırken hata oluştu"));
        assertTrue(newer("v1.0.10"));

        UpdateChecker checker = YLEconomy.getInstance().getUpdateChecker();
        // The stored info keeps the version exactly as served, with its leading v.
        assertEquals("v1.0.10", checker.getLastUpdateInfo().getNewVersion());
        // an answer without download_url and changes takes the fixed ones
        assertEquals("https://minecraft.vendor.example/plugins/YLEconomy", checker.getLastUpdateInfo().getDownloadUrl());
        assertEquals("Yeni özellikler ve iyileştirmeler", checker.getLastUpdateInfo().getChanges());
    }

    @Test
    void notificationIsSavedAndTriggersACheckOnTheNextTick() throws Exception {
        WebhookHandler webhook = YLEconomy.getInstance().getWebhookHandler();
        Path stored = Console.data(folder).resolve("update_info.yml");

        // A notice for another plug-in is ignored, and no file is written.
        webhook.handleUpdateNotification("{\"plugin_name\":\"OtherPlugin\",\"new_version\":\"9.0\"}");
        assertFalse(Files.exists(stored));

        // A request count taken before the notice, to show the check waits for a tick.
        int before = served.toString().split("GET YLEconomy", -1).length;
        // written as the update server writes its answers, with a space after each colon
        webhook.handleUpdateNotification("{\"plugin_name\": \"YLEconomy\", \"old_version\": \"1.0.0\", \"new_version\": \"1.2.0\", \"changes\": \"More\"}");
        // The notice is saved to update_info.yml with its new version and changes.
        YamlConfiguration saved = YamlConfiguration.loadConfiguration(stored.toFile());
        assertEquals("1.2.0", saved.getString("new_version"));
        assertEquals("More", saved.getString("changes"));
        // Handling the notice itself makes no request.
        assertEquals(before, served.toString().split("GET YLEconomy", -1).length);
        // Handing the server an empty line moves it on, and the check runs then, adding exactly
        // one request.
        server.handle("");
        assertEquals(before + 1, served.toString().split("GET YLEconomy", -1).length);
    }
}
