/*
 * One child-JVM run checks the whole life cycle. Enabling writes the data files and offers Vault's
 * economy, and stopping saves player jobs and the transaction log.
 */
package com.ixlevia.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StartStopTest extends ServerTest {
    @Test
    void enableWritesItsFilesAndServesVaultAndStopSaves() throws Exception {
        // The balance is read through Vault before p1 joins, and the deposit of 5 adds a DEPOSIT
        // entry that must be in transactions.yml once the server stops.
        String out = Console.run(folder, "vault getBalance p1", "join p1", "p1 /jobs join miner", "vault depositPlayer p1 5");

        assertTrue(out.contains("YLEconomy successfully enabled!"), out);
        for (String file : new String[] {"config.yml", "languages/en.yml", "jobs.yml", "player_jobs.yml", "transactions.yml", "userdata"}) {
            assertTrue(Files.exists(Console.data(folder).resolve(file)), file);
        }
        // Economy resolved from the services manager, as another plug-in would
        assertTrue(out.contains("[vault] 100.0"), out);
        assertTrue(out.contains("YLEconomy disabled. Goodbye!"), out);
        // onDisable saved jobs and transactions
        assertEquals(1, Console.yaml(folder, "player_jobs.yml").getKeys(false).size());
        assertTrue(Files.readString(Console.data(folder).resolve("transactions.yml")).contains("type: DEPOSIT"));
    }
}
