/*
 * Runs scripted sessions for the balance and pay commands under their aliases, for players and for
 * the console. Balances are read back through the vault console line. count() tallies exact-text
 * matches in the log.
 */
package com.ixlevia.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

class WalletCommandsTest extends ServerTest {
    private static int count(String out, String text) {
        // Quoting makes the brackets and dots in messages literal, and limit -1 makes the piece
        // count one more than the matches.
        return out.split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    @Test
    void balanceUnderEveryNameAndForAnotherPlayer() throws Exception {
        // p1 asks four times under four names, then for p2. The console asks for p1, then with no
        // name.
        String out = Console.run(folder, "join p1", "/ecoadmin give p2 5", "p1 /balance", "p1 /bal", "p1 /money",
                "p1 /economy balance", "p1 /eco bal p2", "/economy balance p1", "/balance");

        // Each of the four self-balance commands prints the same line.
        assertEquals(4, count(out, "[p1] [YLEconomy] Your balance: 100.00 YLM"), out);
        // p2 has 105 after the admin gave 5 on top of 100.
        assertTrue(out.contains("[p1] [YLEconomy] p2's balance: 105.00 YLM"), out);
        assertTrue(out.contains("[console] [YLEconomy] p1's balance: 100.00 YLM"), out);
        assertEquals(1, count(out, "[console] [YLEconomy] Please specify a player name."), out);
    }

    @Test
    void payMovesMoneyAndTellsTheOnlineReceiver() throws Exception {
        // p1 ends at 100 - 10 + 2.5 - 1 = 91.5 and p2 at 100 + 10 - 2.5 = 107.5. p3, never joined,
        // still gets 100 + 1 = 101.
        String out = Console.run(folder, "join p1", "join p2", "p1 /pay p2 10", "p2 /economy pay p1 2.5",
                "p1 /pay p3 1", "vault getBalance p1", "vault getBalance p2", "vault getBalance p3");

        assertTrue(out.contains("[p1] [YLEconomy] You sent 10.00 YLM to p2."), out);
        assertTrue(out.contains("[p2] [YLEconomy] You received 10.00 YLM from p1."), out);
        // When p2 pays, the online receiver p1 is told.
        assertTrue(out.contains("[p1] [YLEconomy] You received 2.50 YLM from p2."), out);
        assertTrue(out.contains("[p1] [YLEconomy] You sent 1.00 YLM to p3."), out);
        assertTrue(out.contains("[vault] 91.5\n[vault] 107.5\n[vault] 101.0"), out);
    }

    @Test
    void badAmountsAreRefusedAndNothingMoves() throws Exception {
        String out = Console.run(folder, "join p1", "join p2", "p1 /pay p2 0", "p1 /pay p2 -5", "p1 /pay p2 abc",
                "p1 /pay p2 100.01", "p1 /pay p2", "/pay p2 1", "vault getBalance p1", "vault getBalance p2");

        // 0, -5 and abc are invalid amounts. 100.01 is more than the 100 held, a missing amount
        // prints the usage line, and the console cannot pay.
        assertEquals(3, count(out, "[p1] [YLEconomy] Invalid amount."), out);
        assertTrue(out.contains("[p1] [YLEconomy] You don't have enough money."), out);
        assertTrue(out.contains("[p1] Usage: /pay <player> <amount>"), out);
        assertTrue(out.contains("[console] [YLEconomy] This command can only be used by players."), out);
        // Both balances are still 100, so no refused payment moved money.
        assertTrue(out.contains("[vault] 100.0\n[vault] 100.0"), out);
    }
}
