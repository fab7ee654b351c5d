/*
 * Each test writes webhook settings into config.yml and points them at a local update server
 * started on a free port. The update checker is turned off, so any request the server logs comes
 * from registration or from a stored notice. Because served is per test but shared across the runs
 * inside a test, request counts add up.
 */
package com.ixlevia.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.UpdateServer;

class WebhookTest {
    @TempDir
    Path folder;
    private final ByteArrayOutputStream served = new ByteArrayOutputStream();
    private HttpServer updateServer;

    @BeforeEach
    void startUpdateServer() throws Exception {
        Path releases = folder.resolve("releases.yml");
        // Serves 1.0.0, so a check made here finds no update.
        Files.writeString(releases, "YLEconomy:\n  latest_version: '1.0.0'\n");
        updateServer = UpdateServer.start(0, releases.toFile(), new PrintStream(served, true));
        String base = "http://localhost:" + updateServer.getAddress().getPort() + "/api/";
        // Webhook on, key k1, registration sent to the local server, checker off but given a URL
        // for checks that a stored notice triggers.
        Console.set(folder, "config.yml", "webhook.enabled", true, "webhook.api-key", "k1",
                "webhook.register-url", base + "webhook/register", "update-checker.enabled", false,
                "update-checker.url", base + "plugin-version/YLEconomy");
    }

    @AfterEach
    void stopUpdateServer() {
        updateServer.stop(0);
    }

    @Test
    void registersNameCallbackAndKeyAtStart() throws Exception {
        String out = Console.run(folder, "tick 1");
        // One tick is enough for the start-up registration to send the plug-in name, callback
        // address and key.
        assertTrue(served.toString().contains("webhook registered: YLEconomy http://localhost:25565/yleconomy/update key k1"), served.toString());
        assertTrue(out.contains("Webhook kaydı başarılı"), out);
    }

    @Test
    void emptyKeyOnlyWarns() throws Exception {
        // With an empty key, registration is skipped with a warning and no request is sent.
        Console.set(folder, "config.yml", "webhook.api-key", "");
        String out = Console.run(folder, "tick 1");
        assertTrue(out.contains("WARNING Webhook kaydı yapılamadı: API anahtarı tanımlanmamış"), out);
        assertFalse(served.toString().contains("webhook"), served.toString());
    }

    @Test
    void storedNoticeTriggersACheckUntilThirtyDaysOld() throws Exception {
        Path stored = Console.data(folder).resolve("update_info.yml");
        long now = System.currentTimeMillis();
        // A notice 29 days old triggers one check at start and the file is kept.
        Files.writeString(stored, "plugin_name: YLEconomy\nnew_version: 1.1.0\nnotification_time: " + (now - TimeUnit.DAYS.toMillis(29)) + "\n");
        Console.run(folder);
        assertEquals(1, served.toString().split("GET YLEconomy", -1).length - 1);
        assertTrue(Files.exists(stored));

        // At 31 days old the notice is deleted and no check is made, so the count stays at 1.
        Files.writeString(stored, "plugin_name: YLEconomy\nnew_version: 1.1.0\nnotification_time: " + (now - TimeUnit.DAYS.toMillis(31)) + "\n");
        Console.run(folder);
        assertEquals(1, served.toString().split("GET YLEconomy", -1).length - 1);
        assertFalse(Files.exists(stored));
    }
}
