/*
 * Each test starts a local HTTP server that answers version requests from releases.yml and writes
 * a line per request to served. The test points config.yml at that server, then runs server
 * sessions with Console.run. Notices are checked in the session output, and requests are counted
 * in served. The server is stopped after every test.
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

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.UpdateServer;

class UpdateCheckTest {
    /**
     * This is the notice line sent to players allowed to see updates; tests look for it with a
     * player prefix.
     */
    private static final String NOTICE = "[YLEconomy] Yeni bir güncelleme mevcut!";

    @TempDir
    Path folder;
    private final ByteArrayOutputStream served = new ByteArrayOutputStream();
    private HttpServer updateServer;
    private Path releases;

    @BeforeEach
    void startUpdateServer() throws Exception {
        releases = folder.resolve("releases.yml");
        release("1.1.0");
        // Port 0 lets the system pick a free port, so url() reads the real port back from the
        // bound address.
        updateServer = UpdateServer.start(0, releases.toFile(), new PrintStream(served, true));
        Console.set(folder, "config.yml", "update-checker.url", url("YLEconomy"));
    }

    @AfterEach
    void stopUpdateServer() {
        updateServer.stop(0);
    }

    /**
     * The last path segment is the plug-in name asked about; an unknown name gets a 404 from this
     * server.
     */
    private String url(String plugin) {
        return "http://localhost:" + updateServer.getAddress().getPort() + "/api/plugin-version/" + plugin;
    }

    /**
     * Rewrites the release file, which the server reads for each request, so a test can change the
     * answer before running.
     */
    private void release(String version) throws Exception {
        Files.writeString(releases, "YLEconomy:\n  latest_version: '" + version + "'\n  download_url: https://downloads.invalid/y.jar\n");
    }

    private int checks() {
        // Counts the requests logged for YLEconomy; served is never cleared within a test, so the
        // count adds up across runs.
        return served.toString().split("GET YLEconomy", -1).length - 1;
    }

    @Test
    void newerReleaseIsLoggedAndToldToOperatorsAndHoldersFortyTicksAfterJoin() throws Exception {
        // p1 joins as operator. After 38 ticks the getBalance line is logged, then one more tick
        // passes. p2 has neither op nor the permission, while p3 gets yleconomy.updates before
        // joining.
        String out = Console.run(folder, "join p1 op", "tick 38", "vault getBalance p1", "tick 1",
                "join p2", "perm p3 yleconomy.updates", "join p3", "tick 40");

        assertTrue(out.contains("Yeni bir güncelleme mevcut: 1.1.0"), out);
        // The vault line at 38 ticks comes before p1's notice, so the notice is not sent at join.
        assertTrue(out.indexOf("[vault]") < out.indexOf("[p1] " + NOTICE), out);
        assertTrue(out.contains("[p1] Yeni sürüm: 1.1.0"), out);
        assertTrue(out.contains("[p3] " + NOTICE), out);
        assertFalse(out.contains("[p2] " + NOTICE), out);
    }

    @Test
    void sameVersionUnknownPluginAndUnreachableServerOnlyLog() throws Exception {
        // 1.0.0 is not newer than the running version, so nothing is announced.
        release("1.0.0");
        String same = Console.run(folder, "join p1 op", "tick 40");
        assertFalse(same.contains("Yeni bir güncelleme"), same);

        // Asking for a plugin the server doesn't list gives a 404, which is only logged.
        Console.set(folder, "config.yml", "update-checker.url", url("Other"));
        String unknown = Console.run(folder, "join p1 op", "tick 40");
        assertTrue(unknown.contains("HTTP Hata Kodu: 404"), unknown);
        assertFalse(unknown.contains(NOTICE), unknown);

        // Nothing listens on port 1, so the failed connection is logged as a warning and no player
        // is told.
        Console.set(folder, "config.yml", "update-checker.url", "http://localhost:1/api/plugin-version/YLEconomy");
        String unreachable = Console.run(folder, "join p1 op", "tick 40");
        assertTrue(unreachable.contains("WARNING Güncelleme kontrolü sırasında hata oluştu"), unreachable);
        assertFalse(unreachable.contains(NOTICE), unreachable);
    }

    @Test
    void disabledCheckerNeitherAsksNorTells() throws Exception {
        Console.set(folder, "config.yml", "update-checker.enabled", false);
        String out = Console.run(folder, "join p1 op", "tick 40");
        // With the checker off, not a single request reaches the server.
        assertEquals(0, checks());
        assertFalse(out.contains(NOTICE), out);
    }

    @Test
    void timerChecksAgainAfterTheInterval() throws Exception {
        // The first run of 39 ticks makes one check. The second run adds two more, giving a total
        // of 3, once its ticks pass the interval of 2.
        Console.set(folder, "config.yml", "update-checker.check-interval", 2);
        Console.run(folder, "tick 39");
        assertEquals(1, checks());
        Console.run(folder, "tick 40");
        assertEquals(3, checks());
    }
}
