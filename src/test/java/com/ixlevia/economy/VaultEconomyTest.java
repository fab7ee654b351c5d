/*
 * Uses the economy the way another plug-in would: the Vault Economy comes from the server's
 * services manager. Results are checked against the userdata files, which stored() reads back. One
 * server runs for the whole class with a maximum balance of 1000. Each test uses its own player
 * name, so the shared files don't interfere.
 */
package com.ixlevia.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ConsoleServer;

/** Another plug-in's view: Economy resolved from the services manager of a server in this JVM. */
class VaultEconomyTest {
    @TempDir
    static Path folder;
    static ConsoleServer server;
    static Economy economy;

    @BeforeAll
    static void start() throws Exception {
        // Caps balances at 1000 and turns the update checker off.
        Console.set(folder, "config.yml", "currencies.YLM.max-balance", 1000.0, "update-checker.enabled", false);
        server = Console.start(folder, new ByteArrayOutputStream());
        // The services manager returns the provider registered at start, the same one other
        // plug-ins would get.
        economy = Bukkit.getServer().getServicesManager().load(Economy.class);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Reads the saved balance straight from disk, so each assertion proves the change was written,
     * not just held in memory.
     */
    private static double stored(String name) {
        return Console.yaml(folder, "userdata/" + name + ".yml").getDouble("balances.YLM");
    }

    @Test
    void balancesDepositsWithdrawalsLiveInTheUserdataFile() {
        OfflinePlayer ann = Bukkit.getOfflinePlayer("ann");
        // An unknown player starts at 100, so asking for 100.01 fails.
        assertEquals(100.0, economy.getBalance(ann));
        assertFalse(economy.has(ann, 100.01));

        EconomyResponse deposit = economy.depositPlayer(ann, 50);
        assertEquals(ResponseType.SUCCESS, deposit.type);
        assertEquals(150.0, deposit.balance);
        EconomyResponse withdrawal = economy.withdrawPlayer(ann, 20);
        assertTrue(withdrawal.transactionSuccess());
        // 100 + 50 - 20 = 130 is already in the file right after the withdrawal.
        assertEquals(130.0, stored("ann"));
        assertTrue(economy.has(ann, 130));

        // Amounts get thousands grouping and two decimals, and the currency name is the same in
        // singular and plural.
        assertEquals("1,234.50 YLM", economy.format(1234.5));
        assertEquals("YLM", economy.currencyNameSingular());
        assertEquals("YLM", economy.currencyNamePlural());
    }

    @Test
    void createPlayerAccountWritesTheStartingBalanceOnce() {
        OfflinePlayer bob = Bukkit.getOfflinePlayer("bob");
        // Before the first call, bob has no file.
        assertFalse(Files.exists(Console.data(folder).resolve("userdata/bob.yml")));
        assertTrue(economy.createPlayerAccount(bob));
        assertEquals(100.0, stored("bob"));
        economy.depositPlayer(bob, 1);
        // A second call still returns true but keeps the balance of 101, so the starting balance
        // is written only once.
        assertTrue(economy.createPlayerAccount(bob));
        assertEquals(101.0, stored("bob"));
    }

    @Test
    void negativeShortAndPastMaximumAreRefusedAndChangeNothing() {
        OfflinePlayer cid = Bukkit.getOfflinePlayer("cid");
        // cid starts at 100 and now has 950.
        economy.depositPlayer(cid, 850);

        assertEquals(ResponseType.FAILURE, economy.depositPlayer(cid, -1).type);
        assertEquals(ResponseType.FAILURE, economy.withdrawPlayer(cid, -1).type);
        // 950.01 is more than the 950 held.
        EconomyResponse short_ = economy.withdrawPlayer(cid, 950.01);
        assertEquals("Insufficient funds", short_.errorMessage);
        // 950 + 50.01 = 1000.01 passes the maximum of 1000, so the deposit fails, the reply
        // reports 950 and the file still says 950.
        EconomyResponse past = economy.depositPlayer(cid, 50.01);
        assertEquals(ResponseType.FAILURE, past.type);
        assertEquals(950.0, past.balance);
        assertEquals(950.0, stored("cid"));
        // Exactly 50 reaches the cap of 1000 and is allowed.
        assertTrue(economy.depositPlayer(cid, 50).transactionSuccess());
    }

    @Test
    void aBalanceThatCannotBeSavedIsRefused() throws Exception {
        OfflinePlayer fay = Bukkit.getOfflinePlayer("fay");
        // A directory where the player's file should be makes saving fail, so both calls are
        // refused.
        Files.createDirectories(Console.data(folder).resolve("userdata/fay.yml"));
        assertEquals(ResponseType.FAILURE, economy.depositPlayer(fay, 5).type);
        assertEquals(ResponseType.FAILURE, economy.withdrawPlayer(fay, 5).type);
    }

    @Test
    void bankMethodsAreNotImplemented() {
        // The bank calls report not implemented, and no banks are listed.
        assertFalse(economy.hasBankSupport());
        assertEquals(ResponseType.NOT_IMPLEMENTED, economy.createBank("b", Bukkit.getOfflinePlayer("dan")).type);
        assertEquals(ResponseType.NOT_IMPLEMENTED, economy.bankBalance("b").type);
        assertEquals(ResponseType.NOT_IMPLEMENTED, economy.bankDeposit("b", 1).type);
        assertEquals(ResponseType.NOT_IMPLEMENTED, economy.isBankMember("b", "dan").type);
        assertTrue(economy.getBanks().isEmpty());
    }

    @Test
    void historyKeepsTheNewestFiftyLines() {
        OfflinePlayer eve = Bukkit.getOfflinePlayer("eve");
        // After 55 deposits of 1 the balance is 155, but the file keeps only 50 lines.
        for (int i = 1; i <= 55; i++) {
            economy.depositPlayer(eve, 1);
        }
        List<String> history = Console.yaml(folder, "userdata/eve.yml").getStringList("transactions");
        assertEquals(50, history.size());
        // The last line is the newest deposit, from 154.00 to 155.00.
        assertTrue(history.get(49).endsWith(",deposit,1.00,154.00,155.00"), history.get(49));
    }
}
