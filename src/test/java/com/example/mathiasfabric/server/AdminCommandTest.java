/*
 * Starts one server-only game with a plain player and an op, then sends /sintel either from the
 * console or, through "as", from a player, and compares the text each returns. The tests share
 * that server and its config file, so a permission granted or a builder added in one test stays
 * for the others.
 */
package com.example.mathiasfabric.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import host.Launcher;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2 to 4: who may use /sintel, resync, and the config subcommands. */
class AdminCommandTest {
    /**
     * This is the exact reply for a bare /sintel, ending in a newline.
     */
    private static final String USAGE = "Usage: /sintel resync | config <path|save|reload> | builders <add|remove|list>\n";
    private static final String UNKNOWN = "Unknown or incomplete command, see below for error";

    @TempDir
    static Path dir;
    static Launcher game;

    @BeforeAll
    static void start() throws Exception {
        // No client joins; players are added by command.
        game = Launcher.start("--server", "--dir", dir.toString());
        game.run("player Alex");
        game.run("player Olivia op");
        game.run("tick");
    }

    @AfterAll
    static void stop() {
        game.run("stop");
    }

    @Test
    void consoleGetsUsage() {
        // The console gets the usage with no chat prefix.
        assertEquals(USAGE, game.run("/sintel"));
    }

    @Test
    void playerNeedsAdminNodeOrOp() {
        // Only the start is compared, because the refusal goes on after this text.
        assertTrue(game.run("as Alex /sintel").startsWith("[chat Alex] " + UNKNOWN));
        assertEquals("[chat Olivia] " + USAGE, game.run("as Olivia /sintel"));
        game.run("perm Alex sintel.admin");
        // The sintel.admin node alone must give the plain player the same reply as the op.
        assertEquals("[chat Alex] " + USAGE, game.run("as Alex /sintel"));
    }

    @Test
    void resyncAnswers() {
        assertEquals("Resynced Sintel emitters to online clients.\n", game.run("/sintel resync"));
    }

    @Test
    void configPathSaveAndReload() throws Exception {
        Path config = dir.resolve("config/sintel-server.json");
        assertEquals("Sintel server config: " + config + "\n", game.run("/sintel config path"));
        game.run("/sintel builders add Steve");
        // The file is deleted first, so the check below proves save wrote it again.
        Files.delete(config);
        assertEquals("Saved Sintel server config.\n", game.run("/sintel config save"));
        assertTrue(Files.readString(config).contains("\"name\": \"Steve\""));

        // Renaming the pending entry in the file alone must change the list only after reload.
        Files.writeString(config, Files.readString(config).replace("\"name\": \"Steve\"", "\"name\": \"Mia\""));
        assertEquals("Reloaded Sintel server config.\n", game.run("/sintel config reload"));
        assertEquals("Sintel builders:\n- Mia (pending)\n", game.run("/sintel builders list"));

        Files.writeString(config, "{ not json");
        // Broken JSON must give this reply rather than an exception.
        assertEquals("Failed to reload Sintel server config. Check the server log.\n", game.run("/sintel config reload"));
    }
}
