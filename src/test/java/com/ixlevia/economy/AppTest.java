/*
 * Checks that App.main prints exactly Hello World!, by capturing System.out in a buffer.
 */
package com.ixlevia.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class AppTest {
    @Test
    void printsItsLine() {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            App.main(new String[0]);
        } finally {
            System.setOut(original);
        }
        assertEquals("Hello World!", out.toString().trim());
    }
}
