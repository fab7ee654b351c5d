/*
 * Starts one server for the whole class, with the per-player history capped at 5, and calls the
 * TransactionManager directly. The tests share that server and its records. The first test keeps
 * to p1 and p2 and the second to ann and bob, so neither sees the other's entries.
 */
package com.ixlevia.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.ixlevia.economy.models.Transaction;
import com.ixlevia.economy.models.Transaction.TransactionType;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ConsoleServer;

class TransactionRecordsTest {
    @TempDir
    static Path folder;
    /**
     * Collects the server output from every test, since the server lives for the whole class.
     */
    static final ByteArrayOutputStream out = new ByteArrayOutputStream();
    static ConsoleServer server;
    static TransactionManager transactions;

    @BeforeAll
    static void start() throws Exception {
        // The update checker is off, so starting makes no outside request.
        Console.set(folder, "config.yml", "update-checker.enabled", false, "transactions.max-per-player", 5);
        server = Console.start(folder, out);
        transactions = YLEconomy.getInstance().getTransactionManager();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void depositsAndWithdrawalsAreKeptPerPlayerNewestFiveWithThePlayerAsSource() {
        // p1 gets six changes of 1 to 6, and p2 gets one deposit of 9 without joining.
        Console.type(server, out, "join p1", "vault depositPlayer p2 9", "vault withdrawPlayer p1 1", "vault withdrawPlayer p1 2",
                "vault depositPlayer p1 3", "vault depositPlayer p1 4", "vault depositPlayer p1 5", "vault withdrawPlayer p1 6");

        List<Transaction> p1 = transactions.getPlayerTransactions(Bukkit.getOfflinePlayer("p1"));
        // With a cap of 5 the oldest entry (1) is dropped, and the list runs oldest to newest, so
        // index 4 is the withdrawal of 6.
        assertEquals(List.of(2.0, 3.0, 4.0, 5.0, 6.0), p1.stream().map(Transaction::getAmount).toList());
        assertEquals(TransactionType.WITHDRAW, p1.get(4).getType());
        assertEquals(TransactionType.DEPOSIT, p1.get(3).getType());
        // For a plain deposit or withdrawal, the source name is the player themselves.
        assertEquals("p1", p1.get(4).getSourceName());
        assertEquals("YLM", p1.get(4).getCurrency());
        List<Transaction> p2 = transactions.getPlayerTransactions(Bukkit.getOfflinePlayer("p2"));
        assertEquals(1, p2.size());
        // The cap counts per player, so p2 keeps its single deposit.
        assertEquals("p2", p2.get(0).getSourceName());
    }

    @Test
    void aTransferIsALinkedSentAndReceivedPair() {
        OfflinePlayer ann = Bukkit.getOfflinePlayer("ann");
        OfflinePlayer bob = Bukkit.getOfflinePlayer("bob");
        // One call makes both halves and returns them as a sent and received pair.
        Map.Entry<Transaction, Transaction> pair = transactions.createTransfer(ann, bob, 7.5, "YLM", "Gift");

        Transaction sent = pair.getKey();
        Transaction received = pair.getValue();
        assertEquals(TransactionType.TRANSFER_SENT, sent.getType());
        assertEquals(TransactionType.TRANSFER_RECEIVED, received.getType());
        assertEquals(received.getId(), sent.getRelatedTransactionId());
        assertEquals(sent.getId(), received.getRelatedTransactionId());
        // Each description gets an arrow and the other player's name, and the source name is the
        // other party.
        assertEquals("Gift -> bob", sent.getDescription());
        assertEquals("Gift <- ann", received.getDescription());
        assertEquals("bob", sent.getSourceName());
        assertEquals("ann", received.getSourceName());
        // Each player's history holds only its own half.
        assertEquals(List.of(sent), transactions.getPlayerTransactions(ann));
        assertEquals(List.of(received), transactions.getPlayerTransactions(bob));
    }
}
