/*
 * Checks the player's sidebar and action bar. Both are drawn when p1 joins, the sidebar is redrawn
 * by its repeating timer, and when scoreboard.enabled is false the timer does not redraw it.
 */
package com.ixlevia.economy;

import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

class ScoreboardTest extends ServerTest {
    @Test
    void sidebarOnJoinRefreshedByItsTimerAndActionBarOnJoin() throws Exception {
        // Just after the deposit, look still shows a wallet of 100.00. A later look shows 70.00
        // and 30.00 banked, and the action bar on the second join shows the new figures.
        String out = Console.run(folder, "join p1", "look p1", "p1 /economy bank deposit 30", "tick 16", "look p1",
                "look p1", "quit p1", "join p1");

        assertTrue(out.contains("[p1 action bar] YLM: 100.00 | B: 0.00"), out);
        assertTrue(out.contains("[p1 sidebar] YLEconomy\n[p1 sidebar] Name: p1\n[p1 sidebar] Balance: 100.00\n"
                + "[p1 sidebar] ≡ Bank Information ≡\n[p1 sidebar] Bank Balance: 0.00 \n[p1 sidebar] Tür: Basic Account\n"
                + "[p1 sidebar] Faiz: %0.50\n[p1 sidebar] Sonraki Faiz: 1439 dakika\n"), out);
        assertTrue(out.contains("[p1] Deposited 30.00 YLM into your bank account.\n[p1 sidebar] YLEconomy\n"
                + "[p1 sidebar] Name: p1\n[p1 sidebar] Balance: 100.00\n"), out);
        // the timer (every 20 ticks) has redrawn it
        assertTrue(out.contains("[p1 sidebar] Balance: 70.00\n[p1 sidebar] ≡ Bank Information ≡\n[p1 sidebar] Bank Balance: 30.00 \n"), out);
        assertTrue(out.contains("[p1 action bar] YLM: 70.00 | B: 30.00"), out);
    }

    @Test
    void switchedOffTheTimerDoesNotRedraw() throws Exception {
        // With the timer off, the 5 deposited does not appear after 100 ticks: look still shows
        // 100.00, not 105.00.
        Console.set(folder, "config.yml", "scoreboard.enabled", false);
        String out = Console.run(folder, "join p1", "vault depositPlayer p1 5", "tick 100", "look p1");
        assertTrue(out.contains("[p1 sidebar] Balance: 100.00\n"), out);
        assertTrue(!out.contains("Balance: 105.00"), out);
    }
}
