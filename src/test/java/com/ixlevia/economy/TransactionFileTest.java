/*
 * Writes a transactions.yml by hand holding a linked transfer pair, and checks that the plug-in
 * loads and lists it. It also checks that the file is rewritten unchanged when the server stops. A
 * second test checks that history is saved on a timer and again during shutdown.
 */
package com.ixlevia.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class TransactionFileTest extends ServerTest {
    @Test
    void everyFieldIsReadBackAndWrittenAgainAtStop() throws Exception {
        // These are offline-mode player UUIDs (from "OfflinePlayer:" plus the name), so the stored
        // records belong to the players the session later names.
        UUID ann = UUID.nameUUIDFromBytes("OfflinePlayer:ann".getBytes(StandardCharsets.UTF_8));
        UUID bob = UUID.nameUUIDFromBytes("OfflinePlayer:bob".getBytes(StandardCharsets.UTF_8));
        // Fixed ids let each half of the pair point at the other through relatedTransaction.
        String sent = "11111111-1111-1111-1111-111111111111";
        String received = "22222222-2222-2222-2222-222222222222";
        String file = "players:\n"
                + "  " + ann + ":\n    transactions:\n      " + sent + ":\n        amount: 7.5\n        currency: YLM\n"
                + "        type: TRANSFER_SENT\n        description: Gift -> bob\n        timestamp: 1797552000000\n"
                + "        relatedTransaction: " + received + "\n        source: bob\n"
                + "  " + bob + ":\n    transactions:\n      " + received + ":\n        amount: 7.5\n        currency: YLM\n"
                + "        type: TRANSFER_RECEIVED\n        description: Gift <- ann\n        timestamp: 1797552000000\n"
                + "        relatedTransaction: " + sent + "\n        source: ann\n";
        Path stored = Console.data(folder).resolve("transactions.yml");
        Files.writeString(stored, file);

        String out = Console.run(folder, "join ann", "/tx ann");
        assertTrue(out.contains("Loaded 2 player transaction records with 2 total transactions."), out);
        // The console's "/tx ann" lists the sent half with its stored timestamp formatted as a
        // date and time, and the description as written.
        assertTrue(out.matches("(?s).*\\[console\\] 2026-12-\\d\\d \\d\\d:\\d\\d Send Transfer 7.50 YLM Gift -> bob.*"), out);
        YamlConfiguration original = YamlConfiguration.loadConfiguration(new java.io.StringReader(file));
        // Both sides go through YamlConfiguration, so formatting and quoting of the hand-written
        // text don't matter; only keys and values are compared.
        assertEquals(original.saveToString(), YamlConfiguration.loadConfiguration(stored.toFile()).saveToString());
    }

    @Test
    void theTimerSavesEveryFiveMinutes() throws Exception {
        Console.set(folder, "config.yml", "debug", true);
        // Debug is on so the save message is logged. The getBalance line after 5998 ticks must
        // come before the timer's save, and the save follows within 2 more ticks, at 6000 ticks (5
        // minutes at 20 ticks a second).
        String out = Console.run(folder, "vault depositPlayer p1 5", "tick 5998", "vault getBalance p1", "tick 2");
        int timer = out.indexOf("Saved transactions data.");
        assertTrue(out.indexOf("[vault] 105.0") < timer, out);
        // The shutdown save is logged after the timer save, so both paths write.
        assertTrue(timer < out.indexOf("Saved transactions data during shutdown."), out);
    }
}
