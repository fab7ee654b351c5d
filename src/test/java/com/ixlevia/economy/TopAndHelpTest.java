/*
 * Checks the paged richest-players list, which is built from the stored userdata balances, and the
 * help text. The help text is shown for a bare command, for help and for an unknown sub-command.
 * The jobs line appears only while jobs are enabled in config.yml.
 */
package com.ixlevia.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TopAndHelpTest extends ServerTest {
    @Test
    void topRanksTheUserdataFilesInPagesOfTen() throws Exception {
        List<String> lines = new ArrayList<>();
        // Gives p1 through p12 balances of 10 to 120, so p12 ranks first and p1 ranks twelfth,
        // last.
        for (int i = 1; i <= 12; i++) {
            lines.add("/ecoadmin set p" + i + " " + (i * 10));
        }
        lines.add("join p1");
        lines.add("p1 /economy top");
        lines.add("p1 /eco top 9");
        lines.add("perm p1 -yleconomy.top");
        lines.add("p1 /economy top");
        String out = Console.run(folder, lines.toArray(new String[0]));

        // The first page runs from the title to its footer and must hold ranks 1 to 10, that is
        // p12 down to p3.
        String first = out.substring(out.indexOf("Richest Players"), out.indexOf("Page 1 of 2"));
        assertTrue(first.contains("1. p12: 120.00 YLM") && first.contains("10. p3: 30.00 YLM"), first);
        // p2 ranks 11th, so it belongs on page 2 only; the text "p12:" does not contain "p2:", so
        // this check is exact.
        assertFalse(first.contains("p2:"), first);
        // This text follows page 1, so the page 2 lines it holds come from "/eco top 9". A page
        // past the end therefore shows the last page.
        String last = out.substring(out.indexOf("Page 1 of 2"));
        assertTrue(last.contains("11. p2: 20.00 YLM\n[p1] 12. p1: 10.00 YLM\n[p1] Page 2 of 2"), last);
        // Once yleconomy.top is taken away, the same command is refused.
        assertTrue(last.contains("[p1] [YLEconomy] You don't have permission to use this command!"), last);
    }

    @Test
    void helpForNoUnknownOrHelpSubCommandWithTheJobsLineOnlyWhileJobsAreOn() throws Exception {
        // The three inputs are a bare command, help and an unknown sub-command, and each must
        // print the full help once.
        String on = Console.run(folder, "/economy", "/economy help", "/eco what");
        assertEquals(3, on.split("/economy top \\[page\\]", -1).length - 1, on);
        assertEquals(3, on.split("/economy jobs - Job commands", -1).length - 1, on);

        // With jobs turned off, the help still lists stats but drops the jobs line.
        Console.set(folder, "config.yml", "jobs.enabled", false);
        String off = Console.run(folder, "/economy");
        assertTrue(off.contains("/economy stats [player]"), off);
        assertFalse(off.contains("/economy jobs"), off);
    }
}
