/*
 * Drives the player bank through console scripts. It covers moving money from wallet to bank and
 * back under the account cap, upgrades and their price, permission refusals, and interest. It also
 * checks that an old currency name is merged into YLM. State is checked again after a second
 * server run on the same folder, because bank/accounts.yml keeps it between runs.
 */
package com.ixlevia.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class BankTest extends ServerTest {
    @Test
    void walletToBankAndBackWithCapUpgradeAndInfoKeptOverARestart() throws Exception {
        // The wallet starts at 100 + 1400 = 1500. Depositing 300 leaves wallet 1200 and bank 300.
        // Depositing 800 would take the bank to 1100, over the basic cap. Depositing 5000 is more
        // than the wallet holds. Withdrawing 100 leaves bank 200 and wallet 1300. Withdrawing 201
        // is more than the bank holds, and -3 is not a valid amount. The first upgrade makes the
        // account silver and leaves the wallet at 800, so it cost 500. The second upgrade is
        // refused with the gold price.
        String out = Console.run(folder, "join p1", "/ecoadmin give p1 1400",
                "p1 /economy bank deposit 300", "p1 /economy bank deposit 800", "p1 /economy bank deposit 5000",
                "p1 /economy bank withdraw 100", "p1 /economy bank withdraw 201", "p1 /economy bank deposit -3",
                "p1 /economy bank upgrade", "p1 /economy bank upgrade", "p1 /economy bank info", "vault getBalance p1");

        assertTrue(out.contains("[p1] Deposited 300.00 YLM into your bank account."), out);
        // past the basic cap of 1,000 the deposit is refused whole and the wallet refunded
        assertTrue(out.contains("[p1] The transaction failed."), out);
        assertTrue(out.contains("[p1] You don't have enough money."), out);
        assertTrue(out.contains("[p1] Withdrew 100.00 YLM from your bank account."), out);
        assertTrue(out.contains("[p1] You don't have that much in your bank account."), out);
        assertTrue(out.contains("[p1] Invalid amount."), out);
        assertTrue(out.contains("[p1] Your account is now a Silver Account."), out);
        assertTrue(out.contains("[p1] The upgrade costs 5,000.00 YLM."), out);
        // At silver, interest shows as 0.60% every 1440 minutes. The countdown is just under one
        // full interval, because the interval has only just started.
        assertTrue(out.contains("[p1] Type: Silver Account\n[p1] Balance: 200.00 YLM\n[p1] Maximum balance: 10,000.00 YLM\n"
                + "[p1] Interest: 0.60% every 1440 minutes\n[p1] Next interest in: 23 hours 59 minutes\n"
                + "[p1] Upgrade to Gold Account for 5,000.00 YLM with /economy bank upgrade"), out);
        assertTrue(out.contains("[vault] 800.0"), out);

        // A second run on the same folder keeps the silver type, the banked 200 and the wallet
        // 800. Once the admin sets gold, a player upgrade is refused because gold is the top type.
        String again = Console.run(folder, "join p1", "p1 /economy bank info", "p1 /bal", "/ecoadmin bank set p1 gold", "p1 /economy bank upgrade");
        assertTrue(again.contains("[p1] Type: Silver Account\n[p1] Balance: 200.00 YLM"), again);
        assertTrue(again.contains("[p1] [YLEconomy] Your balance: 800.00 YLM"), again);
        assertTrue(again.contains("[p1] Your account is already of the highest type."), again);
    }

    @Test
    void consoleAndPlayersWithoutThePermissionAreTurnedAway() throws Exception {
        // The console is refused because it is not a player. Removing yleconomy.bank from p1 makes
        // the plug-in refuse p1 too.
        String out = Console.run(folder, "/economy bank info", "join p1", "perm p1 -yleconomy.bank", "p1 /economy bank info");
        assertTrue(out.contains("[console] [YLEconomy] This command can only be used by players."), out);
        assertTrue(out.contains("[p1] [YLEconomy] You don't have permission to use this command!"), out);
    }

    /** Writes p1's silver account holding YLM 1000 and the old currency name at 500; returns p1's uuid. */
    private UUID silverAccountWithTheOldCurrency(long lastInterestTime) throws Exception {
        // This is the name-based uuid an offline-mode server gives to p1, so the key written below
        // is the account p1 gets when it joins.
        UUID p1 = UUID.nameUUIDFromBytes("OfflinePlayer:p1".getBytes(StandardCharsets.UTF_8));
        Path accounts = Console.data(folder).resolve("bank/accounts.yml");
        Files.createDirectories(accounts.getParent());
        // The same account lists YLM and the old currency name, each as its own balance, so
        // loading it has something to merge.
        Files.writeString(accounts, p1 + ":\n  accountType: silver\n  lastInterestTime: " + lastInterestTime
                + "\n  balances:\n    YLM: 1000.0\n    Young Lion Minecoin: 500.0\n");
        return p1;
    }

    @Test
    void interestIsPaidOncePerIntervalToldAndSavedAfterTheOldCurrencyIsMerged() throws Exception {
        // A lastInterestTime of 0 makes interest due at the first check after the server starts.
        UUID p1 = silverAccountWithTheOldCurrency(0);

        // tick 1199 stops one tick short of the interest run. That way the vault line prints
        // before the interest is applied, and tick 1 then triggers it, which the index comparison
        // checks.
        String out = Console.run(folder, "join p1", "tick 1199", "vault getBalance p1", "tick 1");
        assertTrue(out.contains("Merged currencies for " + p1 + ": YLM(1000.0) + Young Lion Minecoin(500.0) = 1500.0"), out);
        assertTrue(out.indexOf("[vault]") < out.indexOf("Applied interest to 1 bank accounts."), out);
        // 1500 x 0.5 % x 1.2 = 9.00 paid
        assertEquals(1509.0, Console.yaml(folder, "bank/accounts.yml").getDouble(p1 + ".balances.YLM"), 1e-9);
        assertFalse(Console.yaml(folder, "bank/accounts.yml").contains(p1 + ".balances.Young Lion Minecoin"));
        assertTrue(out.matches("(?s).*\\[p1\\] Received [0-9.]+ YLM in interest from your bank account.*"), out);

        // The new lastInterestTime was saved in the first run, so a full 1200 ticks in the second
        // run pays no account, and the balance stays at 1509.
        String again = Console.run(folder, "join p1", "tick 1200", "p1 /economy bank info");
        assertTrue(again.contains("Applied interest to 0 bank accounts."), again);
        assertTrue(again.contains("[p1] Balance: 1,509.00 YLM"), again);
    }

    @Test
    void theMergedOldCurrencyLeavesTheFileSoARestartDoesNotAddItAgain() throws Exception {
        // lastInterestTime set to now keeps interest from being due. Starting and stopping alone
        // must write the merge back, or a restart would add the 500 again and show 2000.
        UUID p1 = silverAccountWithTheOldCurrency(System.currentTimeMillis());

        Console.run(folder);
        assertFalse(Console.yaml(folder, "bank/accounts.yml").contains(p1 + ".balances.Young Lion Minecoin"));
        String again = Console.run(folder, "join p1", "p1 /economy bank info");
        assertTrue(again.contains("[p1] Balance: 1,500.00 YLM"), again);
    }
}
