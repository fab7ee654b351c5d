/*
 * Checks how the language file is chosen and loaded across child-JVM runs. A language with no file
 * falls back to English. A file left in the data folder root is moved into languages/ and used.
 * With no bundled language files at all, a basic en.yml is written and messages fall back to
 * built-in text.
 */
package com.ixlevia.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class LanguageTest extends ServerTest {
    @Test
    void aLanguageWithoutAFileFallsBackToEnglish() throws Exception {
        // tr gets the warning and English messages, since no language file is found for it.
        Console.set(folder, "config.yml", "language", "tr");
        String out = Console.run(folder, "join p1", "p1 /bal");
        assertTrue(out.contains("[YLEconomy] WARNING Selected language 'tr' not found. Using English instead."), out);
        assertTrue(out.contains("[p1] [YLEconomy] Your balance: 100.00 YLM"), out);
    }

    @Test
    void aFileLeftInTheDataFolderRootMovesIntoLanguages() throws Exception {
        // The file sets only a prefix and a balance text, and %balance% in that text is filled
        // with 100.00.
        Files.writeString(Console.data(folder).resolve("de.yml"), "prefix: '[Wirtschaft] '\nbalance: 'Kontostand: %balance%'\n");
        Console.set(folder, "config.yml", "language", "de");
        String out = Console.run(folder, "join p1", "p1 /bal");
        assertTrue(out.contains("Moved language file from root to languages folder: de.yml"), out);
        assertFalse(Files.exists(Console.data(folder).resolve("de.yml")));
        assertTrue(Files.exists(Console.data(folder).resolve("languages/de.yml")));
        assertTrue(out.contains("[p1] [Wirtschaft] Kontostand: 100.00"), out);
    }

    @Test
    void withNoLanguageFileAtAllAMinimalOneIsWrittenAndDefaultsShow() throws Exception {
        // the plug-in without its languages/ resources
        Path classes = folder.resolve("classes");
        // Copies the built classes, except the languages folder, into the test folder.
        Path built = Path.of("target/classes");
        try (var files = Files.walk(built)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                if (!file.startsWith(built.resolve("languages"))) {
                    Files.createDirectories(classes.resolve(built.relativize(file)).getParent());
                    Files.copy(file, classes.resolve(built.relativize(file)));
                }
            }
        }
        // Swapping the built classes path for the copy on the class path gives the child JVM a
        // plug-in with no language resources.
        String out = Console.run(System.getProperty("java.class.path").replace(built.toAbsolutePath().toString(), classes.toString()),
                folder, "join p1", "p1 /jobs join baker", "p1 /jobs join miner", "perm p1 -yleconomy.bank", "p1 /economy bank info");

        assertTrue(out.contains("Created a basic language file as no existing file was found."), out);
        // Exactly one file, en.yml, ends up in languages.
        assertEquals("[en.yml]", Files.list(Console.data(folder).resolve("languages")).map(p -> p.getFileName().toString()).toList().toString());
        assertTrue(out.contains("[p1] Job not found."), out);
        // A key that the basic file lacks prints as Missing message followed by the key, while
        // job-not-found and no-permission still show English text.
        assertTrue(out.contains("[p1] Missing message: job-join-success"), out);
        assertTrue(out.contains("[p1] [YLEconomy] You don't have permission to use this command!"), out);
    }
}
