package com.ixlevia.economy;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** A fresh server folder for each test, with the update check off: no update server runs here. */
abstract class ServerTest {
    @TempDir
    Path folder;

    @BeforeEach
    void noUpdateCheck() throws Exception {
        Console.set(folder, "config.yml", "update-checker.enabled", false);
    }
}
