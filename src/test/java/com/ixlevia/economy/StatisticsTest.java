/*
 * Runs a scripted session where p2 puts 40 in the bank, joins the miner job, breaks blocks and
 * quits, then p1 opens the statistics screen for the offline p2. It also checks the other ways to
 * open the screen and the refusals. Console.run returns the whole session as one text log. Each
 * assertion cuts a region of that log between known markers and searches it.
 */
package com.ixlevia.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class StatisticsTest extends ServerTest {
    @Test
    void theScreenShowsHeadWalletBankAndTopThreeTasksUnderEveryCommand() throws Exception {
        // One reward map is shared by three block keys, so dirt, oak_log and iron_ore are
        // configured alike; stone has no entry here but is still counted on the screen.
        Map<String, Object> slow = Map.of("amount", 1.0, "quantity", 100);
        Console.set(folder, "jobs.yml", "jobs.miner.rewards.minecraft:dirt", slow, "jobs.miner.rewards.minecraft:oak_log", slow,
                "jobs.miner.rewards.minecraft:iron_ore", slow);
        String out = Console.run(folder, "join p1", "join p2", "p2 /economy bank deposit 40", "p2 /jobs join miner",
                "break p2 stone", "break p2 stone", "break p2 stone", "break p2 stone", "break p2 dirt", "break p2 dirt",
                "break p2 dirt", "break p2 oak_log", "break p2 oak_log", "break p2 iron_ore", "quit p2",
                "p1 /stats p2", "look p1", "click p1 22", "look p1",
                "p1 /ecostats", "look p1", "p1 /economy stats", "look p1", "p1 /stats ghost", "/stats", "/ecostats p1");

        // The region runs from the first screen title to its slot 53, so it covers only the first
        // look, the one showing p2.
        String screen = out.substring(out.indexOf("[p1 look] Economy Statistics"), out.indexOf("[p1 look] slot 53 "));
        assertTrue(screen.contains("slot 4 PLAYER_HEAD: p2 Statistics | UUID: ") && screen.contains("| Status: Offline"), screen);
        // The wallet reads 60.00 because 40 of p2's money went into the bank with the deposit
        // command.
        assertTrue(screen.contains("slot 20 GOLD_INGOT: Economy Information | Balance: 60.00 YLM"), screen);
        assertTrue(screen.contains("slot 22 CHEST: Bank Information | Account Type: Basic Account | Balance: 40.00 YLM"
                + " | Interest Rate: 0.50% | Next Interest: 23 hours 59 minutes"), screen);
        // Only the three highest counts are listed: stone 4, dirt 3 and oak_log 2. Iron_ore,
        // broken once, is left out, and the line ends right after oak_log.
        assertTrue(screen.contains("slot 24 DIAMOND_PICKAXE: Job Information | Miner: |   minecraft:stone: 4 |   minecraft:dirt: 3"
                + " |   minecraft:oak_log: 2 | \n"), screen);
        // Splitting with limit -1 gives one more piece than there are matches, so 50 pieces means
        // 49 filler panes.
        assertEquals(50, screen.split("BLACK_STAINED_GLASS_PANE", -1).length, screen);
        // the click is cancelled: the chest is still there
        assertTrue(out.contains("[server] click cancelled"), out);
        // The text from the cancelled click up to the next slot 53 is the second look, and it must
        // still show the chest in slot 22.
        String after = out.substring(out.indexOf("[server] click cancelled"));
        assertTrue(after.substring(0, after.indexOf("[p1 look] slot 53 ")).contains("slot 22 CHEST: Bank Information"), after);

        // /ecostats and /economy stats open the sender's own
        assertEquals(2, out.split("slot 4 PLAYER_HEAD: p1 Statistics", -1).length - 1, out);
        assertTrue(out.contains("[p1] Player not found."), out);
        // The console's /stats and /ecostats p1 are both refused, so the message appears exactly
        // twice.
        assertEquals(2, out.split("\\[console\\] This command can only be used by players.", -1).length - 1, out);
        assertFalse(out.contains("Unhandled exception"), out);
    }
}
