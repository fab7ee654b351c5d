/*
 * Checks pay from block breaks, kills, fishing and harvests on a single server in this JVM, shared
 * by the whole class, because cooldowns run on the wall clock and the tests wait them out with
 * Thread.sleep. The static server and output buffer are shared by all tests. Each test joins its
 * own players so the tests do not touch each other's progress or cooldowns. jobs.yml is set before
 * start: a 2 s cooldown, 3 experience per level, groups on with vip halving the cooldown, and an
 * extra job, mason, paying 1.0 for stone.
 */
package com.ixlevia.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.ixlevia.economy.models.Transaction;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ConsoleServer;

/** Pay from gameplay events, on a server in this JVM (cooldowns run on the wall clock). */
class JobPayTest {
    /**
     * A static TempDir is created once for the class, so every test uses the same server folder.
     */
    @TempDir
    static Path folder;
    /**
     * The buffer keeps growing for the whole class, and Console.type returns only the part added
     * during each call.
     */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static ConsoleServer server;

    @BeforeAll
    static void start() throws Exception {
        // These files are written before the server starts because the plug-in reads them at
        // start-up.
        Console.set(folder, "config.yml", "update-checker.enabled", false);
        // The nested maps become the jobs.mason section, with a name and a stone reward of amount
        // 1.0.
        Console.set(folder, "jobs.yml", "settings.cooldown", 2, "settings.experience-per-level", 3.0, "groups.enabled", true,
                "groups.vip.cooldown-reduction", 0.5, "jobs.mason", Map.of("name", "Mason", "rewards", Map.of("stone", Map.of("amount", 1.0))));
        server = Console.start(folder, out);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static String type(String... lines) {
        return Console.type(server, out, lines);
    }

    private static String breaks(String player, String material, int times) {
        // Builds a script of the same break line repeated the given number of times.
        return type(Collections.nCopies(times, "break " + player + " " + material).toArray(new String[0]));
    }

    @Test
    void blockBreakPaysWholeQuantitiesAfterTheCooldownAndCarriesTheRest() throws Exception {
        // Miner pays 5.00 per 10 stone, so 9 breaks pay nothing and the 10th pays 5.00 and starts
        // the 2 s cooldown. The next 23 still count, and one more after the sleep makes 24: two
        // whole tens pay 10.00 and 4 carry over.
        type("join miner1", "miner1 /jobs join miner");
        assertFalse(breaks("miner1", "stone", 9).contains("[miner1] +"));
        assertTrue(breaks("miner1", "stone", 1).contains("[miner1] + 5.00 YLM from Miner (minecraft:stone)"));
        // progress still counts while the cooldown runs, and is paid once it is over
        assertFalse(breaks("miner1", "stone", 23).contains("[miner1] +"));
        Thread.sleep(2100);
        assertTrue(breaks("miner1", "stone", 1).contains("[miner1] + 10.00 YLM from Miner (minecraft:stone)"));
        assertTrue(type("miner1 /jobs my").contains("minecraft:stone: 4/10 (40.0%)"));

        // The newest entry in miner1's log is the 10.00 job payment, with its type and
        // description.
        List<Transaction> log = YLEconomy.getInstance().getTransactionManager().getPlayerTransactions(Bukkit.getOfflinePlayer("miner1"));
        assertEquals(Transaction.TransactionType.JOB_PAYMENT, log.get(log.size() - 1).getType());
        assertEquals(10.0, log.get(log.size() - 1).getAmount());
        assertEquals("Job reward from Miner (minecraft:stone)", log.get(log.size() - 1).getDescription());
    }

    @Test
    void killsByPlayersFishItemsAndEntitiesAndHarvestsPay() {
        // A zombie killed by nobody pays nothing, so exactly one Hunter payment of 3.00 appears.
        // cod pays 4.00 whether it is given as an item or as entity:cod, and sweet_berry_bush pays
        // 1.50 per harvest.
        String out = type("join hunt1", "hunt1 /jobs join hunter", "kill nobody zombie", "kill hunt1 zombie",
                "join fish1", "fish1 /jobs join fisherman", "fish fish1 cod",
                "join fish2", "fish2 /jobs join fisherman", "fish fish2 entity:cod",
                "join farm1", "farm1 /jobs join farmer", "harvest farm1 sweet_berry_bush", "harvest farm1 sweet_berry_bush",
                "join fish3", "fish3 /jobs join fisherman", "fish fish3 tropical_fish");

        assertEquals(1, out.split("\\+ 3.00 YLM from Hunter", -1).length - 1, out);
        assertTrue(out.contains("[fish1] + 4.00 YLM from Fisherman (minecraft:cod)"), out);
        assertTrue(out.contains("[fish2] + 4.00 YLM from Fisherman (minecraft:cod)"), out);
        assertTrue(out.contains("[farm1] + 1.50 YLM from Farmer (minecraft:sweet_berry_bush)"), out);
        // a tropical fish is not a cod
        assertFalse(out.contains("[fish3] +"), out);
    }

    @Test
    void aRewardIdPaysOnlyForItselfWithOrWithoutTheNamespace() {
        // The reward is keyed as plain stone with no namespace. It pays for stone only, not
        // cobblestone, and the message shows the id as configured.
        type("join mason1", "mason1 /jobs join mason");
        assertFalse(type("break mason1 cobblestone").contains("[mason1] +"));
        assertTrue(type("break mason1 stone").contains("[mason1] + 1.00 YLM from Mason (stone)"));
    }

    @Test
    void creativeModeEarnsNothing() {
        // In creative mode the break neither pays nor shows up as coal_ore progress in /jobs my.
        String out = type("join crea1", "crea1 /jobs join miner", "gamemode crea1 creative", "break crea1 coal_ore", "crea1 /jobs my");
        assertFalse(out.contains("[crea1] +"), out);
        assertFalse(out.contains("coal_ore"), out);
    }

    @Test
    void groupMultipliesPayAndExperienceAndShortensTheCooldownWhileLevelsRaisePay() throws Exception {
        // vip1 has the vip group and plain1 does not. Both hunt zombies worth 3.00, and vip1 gets
        // 4.50, a factor of 1.5.
        type("join vip1", "perm vip1 yleconomy.group.vip", "vip1 /jobs join hunter", "join plain1", "plain1 /jobs join hunter");
        String first = type("kill vip1 zombie", "kill plain1 zombie");
        assertTrue(first.contains("[vip1] + 4.50 YLM from Hunter"), first);
        assertTrue(first.contains("[plain1] + 3.00 YLM from Hunter"), first);

        // 1.1 s is past vip1's halved cooldown of 1 s but not the 2 s cooldown plain1 has.
        Thread.sleep(1100);
        String second = type("kill vip1 zombie", "kill plain1 zombie");
        // 1 s for the group (2 s halved): paid; 2 s for the others: not yet
        assertTrue(second.contains("[vip1] + 4.50 YLM from Hunter"), second);
        assertFalse(second.contains("[plain1] +"), second);
        // two payments at 2 exp each pass the 3 needed for level 2
        assertTrue(second.contains("[vip1] Job Level Up! You are now level 2 in Hunter"), second);

        // Waits another 1.1 s so vip1's cooldown is over before the level 2 payment.
        Thread.sleep(1100);
        // level 2 with a level multiplier of 0.1: 3 x 1.1 x 1.5
        assertTrue(type("kill vip1 zombie").contains("[vip1] + 4.95 YLM from Hunter"));
    }
}
