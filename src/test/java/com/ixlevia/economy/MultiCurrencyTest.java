/*
 * Sets up two currencies with gem as the default and saves player data by uuid. It then checks
 * through the Vault economy that balances, deposits and singular/plural formatting use gem, and
 * that gem is stored in the player's uuid-named file.
 */
package com.ixlevia.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MultiCurrencyTest extends ServerTest {
    @Test
    void theDefaultCurrencyOfSeveralIsServedFromFilesNamedByUuid() throws Exception {
        // the default named in another letter case than its key
        Console.set(folder, "config.yml", "default-currency", "GEM", "data.save-format", "uuid",
                "currencies.gem", Map.of("singular", "Gem", "plural", "Gems", "starting-balance", 5.0));
        // p1 never joins. Its balance starts at gem's 5.0, and a deposit of 2 makes 7.0. format
        // uses the singular for 1 and the plural for 2.
        String out = Console.run(folder, "vault getBalance p1", "vault depositPlayer p1 2", "vault format 1", "vault format 2");

        assertTrue(out.contains("Loaded currency: Young Lion Minecoin") && out.contains("Loaded currency: gem"), out);
        assertTrue(out.contains("[vault] 5.0"), out);
        assertTrue(out.contains("[vault] SUCCESS amount=2.0 balance=7.0"), out);
        assertTrue(out.contains("[vault] 1.00 Gem\n"), out);
        assertTrue(out.contains("[vault] 2.00 Gems"), out);
        // This name-based uuid is the one an offline-mode server gives p1, and with the uuid save
        // format it names p1's data file.
        UUID p1 = UUID.nameUUIDFromBytes("OfflinePlayer:p1".getBytes(StandardCharsets.UTF_8));
        assertEquals(7.0, Console.yaml(folder, "userdata/" + p1 + ".yml").getDouble("balances.gem"));
    }
}
