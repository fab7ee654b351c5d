/*
 * Runs /ecoadmin from a console server in a child JVM and checks its replies and the balances that
 * result, for the wallet actions give, take, set and reset and the bank actions info, set and
 * reset, along with their refusals. Each test sends one script to Console.run and asserts on the
 * whole printed transcript. The tag at the start of each line shows who it came from: a player
 * name, console or vault. Script lines with no player name in front are typed by the console.
 */
package com.ixlevia.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

class AdminCommandTest extends ServerTest {
    @Test
    void giveTakeSetResetAndTheirRefusals() throws Exception {
        // p1 starts with 100, so give 50 and take 20.5 leave 129.5. After that, p2 is set to 42
        // and admin is reset to 0.
        String out = Console.run(folder, "join admin op", "join p1",
                "admin /ecoadmin give p1 50", "/ecoadmin take p1 20.5", "vault getBalance p1",
                "/ecoadmin set p2 42", "/ecoadmin reset admin", "vault getBalance p2", "vault getBalance admin",
                "p1 /ecoadmin give p1 1000", "/ecoadmin give p1 -1", "/ecoadmin give p1 lots", "/ecoadmin take p1 1000",
                "/ecoadmin give p1", "/ecoadmin", "vault getBalance p1");

        assertTrue(out.contains("[admin] [YLEconomy] Gave 50.00 YLM to p1."), out);
        assertTrue(out.contains("[console] [YLEconomy] Took 20.50 YLM from p1."), out);
        assertTrue(out.contains("[console] [YLEconomy] Set p2's balance to 42.00 YLM."), out);
        assertTrue(out.contains("[console] [YLEconomy] Reset admin's balance."), out);
        // Here 129.5 must come directly before the Set reply, which places this getBalance after
        // give and take and before any of the refusals.
        assertTrue(out.contains("[vault] 129.5\n[console] [YLEconomy] Set"), out);
        assertTrue(out.contains("[vault] 42.0\n[vault] 0.0"), out);
        // p1 joined without op, so it has no permission for /ecoadmin.
        assertTrue(out.contains("[p1] [YLEconomy] You don't have permission to use this command!"), out);
        // Both -1 and lots are refused with this text. Splitting with limit -1 keeps empty
        // trailing pieces, so the piece count minus one equals the number of times the text
        // appears.
        assertEquals(2, out.split("Invalid amount", -1).length - 1, out);
        // Taking 1000 from a wallet of 129.5 fails.
        assertTrue(out.contains("[console] [YLEconomy] The transaction failed."), out);
        // give with no amount prints the usage line, and a bare /ecoadmin prints the help header.
        assertTrue(out.contains("[console] [YLEconomy] Usage: /ecoadmin <give|take|set|reset> <player> [amount]"), out);
        assertTrue(out.contains("[console] ===== YLEconomy Admin ====="), out);
        // the refusals changed nothing
        assertEquals(2, out.split("\\[vault\\] 129.5", -1).length - 1, out);
    }

    @Test
    void bankInfoSetAndReset() throws Exception {
        // p1 banks 200 of its 500. platinum is refused as a type and gold is accepted. After
        // reset, info shows a basic account, close is an unknown action, and info with no player
        // prints the bank usage.
        String out = Console.run(folder, "join p1", "/ecoadmin give p1 500", "p1 /economy bank deposit 200",
                "/ecoadmin bank set p1 platinum", "/ecoadmin bank set p1 gold", "/ecoadmin bank info p1",
                "/ecoadmin bank reset p1", "/ecoadmin bank info p1", "/ecoadmin bank close p1", "/ecoadmin bank info");

        assertTrue(out.contains("Unknown account type. Valid types: basic, silver, gold"), out);
        assertTrue(out.contains("[console] [YLEconomy] p1's bank account is now a Gold Account."), out);
        assertTrue(out.contains("Type: Gold Account\n[console] Maximum balance: 100000.00\n[console] Interest multiplier: 1.50\n"
                + "[console] Balances:\n[console] - YLM: 200.00\n"), out);
        assertTrue(out.contains("[console] [YLEconomy] p1's bank account was reset."), out);
        // Balances is followed straight by Last interest, so after the reset no currency lines are
        // listed.
        assertTrue(out.contains("Type: Basic Account\n[console] Maximum balance: 1000.00\n[console] Interest multiplier: 1.00\n"
                + "[console] Balances:\n[console] Last interest:"), out);
        assertTrue(out.contains("Unknown bank action. Use info, reset or set."), out);
        assertTrue(out.contains("Usage: /ecoadmin bank <info|reset|set> <player> [type]"), out);
    }
}
