/*
 * Starts a server in a temp directory, adds a pending builder, an online builder and one emitter,
 * stops it, and starts a second server on the same directory. The second server must list both
 * builders and load the emitter with its generated name, owner UUID and profile JSON unchanged.
 */
package com.example.mathiasfabric.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import host.Launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 and 7: config created and saved, builders and emitters kept across a restart. */
class ServerStartStopTest {
    @TempDir
    Path dir;

    @Test
    void startCreatesConfigAndStopKeepsBuildersAndEmitters() throws Exception {
        Launcher first = Launcher.start("--server", "--dir", dir.toString());
        Path config = dir.resolve("config/sintel-server.json");
        // Starting the server must create the config file with the internal list on.
        assertTrue(Files.readString(config).contains("\"enableInternalBuilderList\": true"));
        first.run("/sintel builders add Steve");
        first.run("player Alex");
        first.run("tick");
        // This builder is added while online, so it is stored resolved rather than pending.
        first.run("/sintel builders add Alex");
        UUID owner = first.server().method_3760().method_14566("Alex").method_5667();
        // Placed the way the place packet handler does it.
        ServerBuilderState.get(first.server()).add("smoke", "minecraft:overworld", 1.5, 65, 2.5, owner, "{\"density\":2.0}");
        first.run("stop");
        // Stopping the server must write the pending builder to the file.
        assertTrue(Files.readString(config).contains("\"name\": \"Steve\""));

        Launcher second = Launcher.start("--server", "--dir", dir.toString());
        // The builder added while online stays resolved after restart although no one has joined.
        assertEquals("Sintel builders:\n- Alex\n- Steve (pending)\n", second.run("/sintel builders list"));
        ServerBuilderEffect effect = ServerBuilderState.get(second.server()).all().get(0);
        // The add call passes no name, so "Emitter 1" is generated.
        assertEquals("Emitter 1", effect.name);
        assertEquals(owner, effect.owner);
        // The profile JSON must come back character for character.
        assertEquals("{\"density\":2.0}", effect.profileJson);
        second.run("stop");
    }
}
