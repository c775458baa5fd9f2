package com.example.mathiasfabric.client;

import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Path;

import host.Launcher;

/** Drives the launcher's console in the player's game, finding widgets by the text they draw. */
public final class Console {
    private Console() {
    }

    public static Launcher game(Path dir, String... args) throws Exception {
        String[] all = new String[args.length + 2];
        all[0] = "--dir";
        all[1] = dir.toString();
        System.arraycopy(args, 0, all, 2, args.length);
        return Launcher.start(all);
    }

    /** Places an emitter on top of each block ("x y z") in Placement mode, then turns the mode back off. */
    public static void place(Launcher game, String... blocks) {
        game.run("key P");
        game.run("tick");
        for (String block : blocks) {
            game.run("aim " + block);
            game.run("rightclick");
            game.run("tick 2");
        }
        for (int i = 0; i < 3; i++) game.run("key P");
        game.run("tick");
        game.run("aim none");
    }

    /** Stands the player at (x, y, z) looking from the eyes at the target point. */
    static void face(Launcher game, double x, double y, double z, double tx, double ty, double tz) {
        double dx = tx - x, dy = ty - (y + 1.62), dz = tz - z;
        double yaw = Math.toDegrees(Math.atan2(-dx, dz)), pitch = Math.toDegrees(Math.atan2(-dy, Math.hypot(dx, dz)));
        game.run("pos " + x + " " + y + " " + z + " " + yaw + " " + pitch);
    }

    /** Clicks just inside the first string the open screen drew that starts with text. */
    static void click(Launcher game, String text) {
        for (String line : game.run("screen").split("\n")) {
            String[] parts = line.split(" ", 3);
            if (parts.length == 3 && parts[2].startsWith(text)) {
                game.run("click " + (Integer.parseInt(parts[0]) + 2) + " " + (Integer.parseInt(parts[1]) + 3));
                return;
            }
        }
        fail("No '" + text + "' on screen:\n" + game.run("screen"));
    }
}
