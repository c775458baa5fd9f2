/*
 * Exercises the builder list commands on one server, in order. It adds a pending name, rejects an
 * invalid one, allows an online player, resolves the pending entry when that player joins, and
 * removes entries. It then turns off the internal list in the config file, reloads, and checks
 * that add is refused and that list reports online players holding a permission node instead.
 */
package com.example.mathiasfabric.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import host.Launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 5, 6 and the pending-name half of job 8. */
class BuilderCommandsTest {
    @TempDir
    Path dir;

    @Test
    void addRemoveListAndPendingResolution() throws Exception {
        Launcher game = Launcher.start("--server", "--dir", dir.toString());
        assertEquals("Added pending Sintel builder Steve.\n", game.run("/sintel builders add Steve"));
        // Steve is accepted as a pending name while bad-name is refused.
        assertEquals("Use an online player or a valid pending player name.\n", game.run("/sintel builders add bad-name"));
        game.run("player Alex");
        // The lowercase name must match the online player, who is told in chat.
        assertEquals("Allowed Alex to use Sintel.\n[chat Alex] You can now use Sintel on this server.\n", game.run("/sintel builders add alex"));
        assertEquals("Sintel builders:\n- Alex\n- Steve (pending)\n", game.run("/sintel builders list"));

        game.run("player Steve");
        // The join alone must turn the pending entry into a resolved one by the next tick.
        assertEquals("[chat Steve] Resolved pending Sintel access for Steve.\n", game.run("tick"));
        assertEquals("Sintel builders:\n- Alex\n- Steve\n", game.run("/sintel builders list"));

        // An online player who loses access is told in chat.
        assertEquals("Removed Alex from Sintel builders.\n[chat Alex] Your Sintel access was removed on this server.\n", game.run("/sintel builders remove Alex"));
        // Steve is kicked first, so removing him produces no chat line.
        game.run("kick Steve");
        assertEquals("Removed Steve from Sintel builders.\n", game.run("/sintel builders remove Steve"));
        assertEquals("No configured Sintel builders. Permissions with sintel.builder/sintel.admin and admins still have access.\n", game.run("/sintel builders list"));

        Path config = dir.resolve("config/sintel-server.json");
        // The file flag is flipped by text replacement and only takes effect after the reload
        // below.
        Files.writeString(config, Files.readString(config).replace("\"enableInternalBuilderList\": true", "\"enableInternalBuilderList\": false"));
        game.run("/sintel config reload");
        assertEquals("Sintel's internal builder list is disabled. Use LuckPerms/Fabric permissions: sintel.builder or sintel.admin.\n", game.run("/sintel builders add Steve"));
        game.run("perm Alex sintel.builder");
        // The list now names online players with their permission node instead of stored entries.
        assertEquals("Sintel internal builder list is disabled. Global access is managed with Fabric Permissions API/LuckPerms nodes: sintel.builder and sintel.admin.\n"
                + "Online permission-backed Sintel builders/admins:\n- Alex (sintel.builder)\n", game.run("/sintel builders list"));
        game.run("stop");
    }
}
