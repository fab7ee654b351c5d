package com.ixlevia.economy;

import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.ConsoleServer;

/**
 * Drives the stand-in server as its console would: in a child JVM (the plug-in keeps static
 * singletons, so every start needs a fresh one) or, once per test class, in this JVM.
 */
final class Console {
    private Console() {
    }

    /** Starts the server on the folder, types the lines, then "stop", and returns all it printed. */
    static String run(Path folder, String... lines) throws Exception {
        return run(System.getProperty("java.class.path"), folder, lines);
    }

    /** The same on another class path. */
    static String run(String classPath, Path folder, String... lines) throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process process = new ProcessBuilder(java, "-cp", classPath,
                "standin.ConsoleServer", folder.toString()).redirectErrorStream(true).start();
        try (Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String line : lines) {
                in.write(line + "\n");
            }
            in.write("stop\n");
        }
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return out;
    }

    /** A server in this JVM, printing into out. */
    static ConsoleServer start(Path folder, ByteArrayOutputStream out) throws Exception {
        ConsoleServer server = new ConsoleServer(folder.toFile(), new PrintStream(out, true, StandardCharsets.UTF_8));
        server.start();
        return server;
    }

    /** Types the lines into a server in this JVM and returns what it printed meanwhile. */
    static String type(ConsoleServer server, ByteArrayOutputStream out, String... lines) {
        int from = out.size();
        for (String line : lines) {
            server.handle(line);
        }
        byte[] printed = out.toByteArray();
        return new String(printed, from, printed.length - from, StandardCharsets.UTF_8);
    }

    static Path data(Path folder) {
        return folder.resolve("plugins/YLEconomy");
    }

    /** Sets keys in a data-folder file, starting from the plug-in's own copy when there is none yet. */
    static void set(Path folder, String file, Object... pathsAndValues) throws Exception {
        Path target = data(folder).resolve(file);
        YamlConfiguration config = Files.exists(target) ? YamlConfiguration.loadConfiguration(target.toFile())
                : YamlConfiguration.loadConfiguration(new InputStreamReader(
                        Console.class.getClassLoader().getResourceAsStream(file), StandardCharsets.UTF_8));
        for (int i = 0; i < pathsAndValues.length; i += 2) {
            config.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        }
        config.save(target.toFile());
    }

    static YamlConfiguration yaml(Path folder, String file) {
        return YamlConfiguration.loadConfiguration(data(folder).resolve(file).toFile());
    }
}
