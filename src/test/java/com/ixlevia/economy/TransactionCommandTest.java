/*
 * Covers the transaction history command in two modes. One is a chest screen paged nine entries at
 * a time with navigation buttons. The other is a text listing paged ten at a time, for the console
 * or when the screen is turned off. The history helper builds the same 20 transactions for each
 * test, and the listing is newest first in both modes.
 */
package com.ixlevia.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TransactionCommandTest extends ServerTest {
    @BeforeEach
    void twoRows() throws Exception {
        // With two rows the screen has 18 slots. The first row holds 9 entries, and the bottom row
        // holds previous (12), page info (13), next (14) and close (17).
        Console.set(folder, "config.yml", "transactions.gui.rows", 2);
    }

    /** p1 joins and has 19 deposits of 1 to 19, then a withdrawal of 20: 20 transactions. */
    private static List<String> history(String... then) {
        List<String> lines = new ArrayList<>(List.of("join p1"));
        for (int i = 1; i < 20; i++) {
            lines.add("vault depositPlayer p1 " + i);
        }
        // The withdrawal is added last, so it is the newest and is listed first.
        lines.add("vault withdrawPlayer p1 20");
        lines.addAll(List.of(then));
        return lines;
    }

    @Test
    void screenPagesNewestFirstWithWorkingButtonsAndCancelledClicks() throws Exception {
        // The clicks are: 14 goes to page 2, 12 goes back, 0 clicks an entry, 17 closes the
        // screen, and the final 0 finds nothing open.
        String out = Console.run(folder, history("p1 /tx", "look p1", "click p1 14", "look p1", "click p1 12",
                "click p1 0", "look p1", "click p1 17", "look p1", "click p1 0").toArray(new String[0]));

        // Splitting on the title gives the text before the first look plus one piece per look, so
        // 4 pieces means 3 looks.
        String[] looks = out.split("\\[p1 look\\] Transaction History");
        assertEquals(4, looks.length, out);
        // page 1 of 3 (9 a page): the withdrawal of 20 first, a next button, no previous one
        assertTrue(looks[1].contains("slot 0 REDSTONE:") && looks[1].contains("Amount: 20.0 YLM"), looks[1]);
        // 20 transactions at 9 a page make 3 pages.
        assertTrue(looks[1].contains("slot 13 PAPER: Page 1/3 | Total transactions: 20"), looks[1]);
        assertTrue(looks[1].contains("slot 14 ARROW: Next Page") && !looks[1].contains("slot 12 "), looks[1]);
        assertTrue(looks[1].contains("slot 17 BARRIER: Close"), looks[1]);
        // page 2: deposits 11 down to 3
        assertTrue(looks[2].contains("slot 0 EMERALD:") && looks[2].contains("Amount: 11.0 YLM"), looks[2]);
        assertTrue(looks[2].contains("slot 12 ARROW: Previous Page") && looks[2].contains("Page 2/3"), looks[2]);
        // back on page 1, and the clicked item is still there
        assertTrue(looks[3].contains("Page 1/3") && looks[3].contains("slot 0 REDSTONE:"), looks[3]);
        // The clicks on 14, 12, 0 and 17 are cancelled; the last click has no screen to land on.
        assertEquals(4, out.split("click cancelled", -1).length - 1, out);
        // closed: no screen left to click
        assertTrue(out.contains("[server] p1 has no open inventory"), out);
    }

    @Test
    void textListingInPagesOfTenForTheConsoleAndWithoutTheScreen() throws Exception {
        // Turns the screen off so players get the text listing too.
        Console.set(folder, "config.yml", "transactions.use-gui", false);
        String out = Console.run(folder, history("p1 /tx", "p1 /tx page 2", "/transactions p1 2", "/tx", "/tx page 1",
                "join p2", "p2 /tx p1", "p2 /tx ghost", "perm p2 yleconomy.transactions.others", "p2 /tx p1 9",
                "p2 /tx", "tab p1 /tx ", "tab p2 /tx ", "tab p2 /tx p1 ").toArray(new String[0]));

        String first = out.substring(out.indexOf("[p1] ===== Transaction History ====="));
        assertTrue(first.matches("(?s)\\[p1\\] =+ Transaction History =+\n\\[p1\\] \\S+ \\S+ Withdrawal 20.00 YLM Withdrawal\n"
                + "\\[p1\\] \\S+ \\S+ Deposit Money 19.00 YLM Deposit\n.*"), first);
        // Ten " YLM " hits before the page 1 footer means ten entries on a text page, against nine
        // on the screen.
        assertEquals(10, first.substring(0, first.indexOf("Page 1 of 2")).split(" YLM ", -1).length - 1, first);
        assertTrue(out.contains("[p1] Page 2 of 2") && out.contains("Deposit Money 1.00 YLM Deposit\n[p1] Page 2 of 2"), out);
        // The console can name a player and a page, and page 2 ends with the oldest deposit of 1.
        assertTrue(out.contains("Deposit Money 1.00 YLM Deposit\n[console] Page 2 of 2"), out);
        // The console's "/tx" and "/tx page 1" give no player name, so both ask for one.
        assertEquals(2, out.split("\\[console\\] Please specify a player name.", -1).length - 1, out);
        assertTrue(out.contains("[p2] You don't have permission to use this command!\n[p2] Player not found.\n"), out);
        // Page 9 of p1's history comes out as page 2 of 2. p2's own history is empty, because the
        // only money calls were for p1.
        assertTrue(out.contains("Deposit Money 1.00 YLM Deposit\n[p2] Page 2 of 2\n[p2] No transactions found."), out);
        // Completion offers page numbers 1 to 10. Player names come first only for p2, who has the
        // permission to view others, and only in the first argument.
        assertTrue(out.contains("[tab] 1, 2, 3, 4, 5, 6, 7, 8, 9, 10\n[tab] p1, p2, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10\n"
                + "[tab] 1, 2, 3, 4, 5, 6, 7, 8, 9, 10\n"), out);
    }
}
