package net.beltaza.crates;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import stubserver.StubServer;

/**
 * Starts the stand-in server in a temporary folder with SKCrates loaded from its plugin.yml and
 * enabled, and drives it with the console's verbs.
 */
abstract class ServerHarness {

    @TempDir
    File folder;

    StubServer server;
    CratesPlugin plugin;

    @BeforeEach
    void boot() {
        server = StubServer.start(folder);
        plugin = (CratesPlugin) server.loadFromClasspath();
        server.enableAll();
    }

    @AfterEach
    void shutDown() {
        server.stop();
    }

    /** Stops the server and starts a new one on the same folder. */
    void restart() {
        server.stop();
        boot();
    }

    /** One console line: a verb or a command; returns what it printed. */
    String run(String line) {
        return server.run(line);
    }

    /** Fails with the whole output unless it holds the part. */
    static void assertHas(String out, String part) {
        assertTrue(out.contains(part), out);
    }

    /** A file below plugins/SKCrates. */
    File file(String name) {
        return new File(plugin.getDataFolder(), name);
    }

    void write(String name, String text) throws IOException {
        File target = file(name);
        target.getParentFile().mkdirs();
        Files.writeString(target.toPath(), text, StandardCharsets.UTF_8);
    }

    String read(String name) throws IOException {
        return Files.readString(file(name).toPath(), StandardCharsets.UTF_8);
    }
}
