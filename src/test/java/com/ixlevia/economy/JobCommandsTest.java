/*
 * Covers the job commands under both /jobs and /economy jobs, each run in a child JVM. It checks
 * listing, info, joining up to the limit of three jobs, leaving and the player's own summary. It
 * also checks tab completion, a job that is later removed from jobs.yml, and that progress and
 * level are still there after a restart.
 */
package com.ixlevia.economy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

class JobCommandsTest extends ServerTest {
    @Test
    void listInfoJoinLeaveMyUnderBothCommandsWithTheirRefusals() throws Exception {
        // After miner, hunter and fisherman, farmer hits the limit of 3. baker is not a job, so
        // join and info both fail. One stone counts as 1/10. info miner reports that p1 already
        // has the job, then shows its progress. Leaving farmer fails because p1 never joined it,
        // while leaving fisherman works. my then lists Miner and Hunter, what falls back to the
        // help header, and the console cannot run /jobs.
        String out = Console.run(folder, "join p1", "p1 /jobs list", "p1 /jobs info miner", "p1 /jobs join miner",
                "p1 /jobs join miner", "p1 /economy jobs join hunter", "p1 /jobs join fisherman", "p1 /jobs join farmer",
                "p1 /jobs join baker", "p1 /jobs info baker", "break p1 stone", "p1 /economy jobs info miner",
                "p1 /jobs leave farmer", "p1 /jobs leave fisherman", "p1 /economy jobs my", "p1 /jobs what", "/jobs list");

        assertTrue(out.contains("[p1] ===== Jobs =====") && out.contains("[p1] Miner - Earn money by mining stone and ores"), out);
        assertTrue(out.contains("[p1] minecraft:stone: 5.00 YLM per 10") && out.contains("[p1] To join: /economy jobs join miner"), out);
        assertTrue(out.contains("[p1] You joined Miner.\n[p1] You have already joined this job.\n[p1] You joined Hunter.\n"
                + "[p1] You joined Fisherman.\n[p1] You have reached the maximum job limit (3)."), out);
        assertTrue(out.contains("[p1] Job not found.\n[p1] Specified job not found: baker"), out);
        assertTrue(out.contains("[p1] You have already joined this job.\n[p1] Your progress:\n[p1] minecraft:stone: 1/10 (10.0%)"), out);
        assertTrue(out.contains("[p1] You have not joined this job.\n[p1] You left Fisherman."), out);
        assertTrue(out.contains("[p1] - Miner (Earn money by mining stone and ores)\n[p1]   minecraft:stone: 1/10 (10.0%)\n"
                + "[p1] - Hunter (Earn money by killing monsters)\n[p1] ===== Job Commands ====="), out);
        assertTrue(out.contains("[console] This command can only be used by players."), out);
    }

    @Test
    void aJobRemovedFromJobsYmlCanStillBeLeft() throws Exception {
        Console.run(folder, "join p1", "p1 /jobs join farmer");
        // Setting the key to null removes the farmer section from jobs.yml before the next run.
        Console.set(folder, "jobs.yml", "jobs.farmer", null);
        String out = Console.run(folder, "join p1", "p1 /jobs leave farmer", "p1 /jobs my");
        // With no definition left, the leave message shows the raw id farmer instead of a display
        // name.
        assertTrue(out.contains("[p1] You left farmer.\n[p1] You have not joined any jobs."), out);
    }

    @Test
    void tabCompletesSubCommandsJobIdsAndOwnJobsToLeave() throws Exception {
        String out = Console.run(folder, "join p1", "p1 /jobs join hunter", "tab p1 /jobs ", "tab p1 /jobs l",
                "tab p1 /jobs join ", "tab p1 /jobs info f", "tab p1 /jobs leave ");

        // An empty argument offers all five sub commands, and l narrows them to list and leave.
        assertTrue(out.contains("[tab] list, info, join, leave, my\n[tab] list, leave\n"), out);
        // 18 is the length of "[tab] list, leave\n", so the substring starts on the next reply,
        // which holds the completions for join.
        String jobs = out.substring(out.indexOf("[tab] list, leave\n") + 18).split("\n")[0];
        assertTrue(jobs.contains("miner") && jobs.contains("hunter") && jobs.contains("fisherman") && jobs.contains("farmer"), jobs);
        // Completions for info with the prefix f may come in either order. Completions for leave
        // offer only hunter, the one job p1 holds.
        assertTrue(out.contains("[tab] fisherman, farmer\n[tab] hunter\n") || out.contains("[tab] farmer, fisherman\n[tab] hunter\n"), out);
    }

    @Test
    void progressAndLevelSurviveARestartAndGroupsOffPayThePlainRate() throws Exception {
        // One experience per level lets a single payment raise the level.
        Console.set(folder, "jobs.yml", "settings.experience-per-level", 1.0);
        // coal_ore pays 2.00 and brings Miner to level 2. The three stones that follow only add
        // progress, so p1 ends at 3/10.
        String first = Console.run(folder, "join p1", "perm p1 yleconomy.group.vip", "p1 /jobs join miner",
                "break p1 coal_ore", "break p1 stone", "break p1 stone", "break p1 stone");
        // groups ship switched off: the permission changes nothing
        assertTrue(first.contains("[p1] + 2.00 YLM from Miner (minecraft:coal_ore)"), first);
        assertTrue(first.contains("[p1] Job Level Up! You are now level 2 in Miner"), first);
        // Only p1 holds a job, so the saved file has one player key.
        assertTrue(Console.yaml(folder, "player_jobs.yml").getKeys(false).size() == 1);

        // A cooldown of 0 lets the first coal_ore in the second run pay at once.
        Console.set(folder, "jobs.yml", "settings.cooldown", 0);
        String second = Console.run(folder, "join p1", "p1 /jobs my", "break p1 coal_ore");
        assertTrue(second.contains("[p1]   minecraft:stone: 3/10 (30.0%)"), second);
        // level 2 reloaded: 2.00 x 1.1
        assertTrue(second.contains("[p1] + 2.20 YLM from Miner (minecraft:coal_ore)"), second);
        assertFalse(second.contains("Level Up"), second);
    }
}
