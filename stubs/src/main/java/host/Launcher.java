// Stand-in host: does what the game and Fabric Loader do at start, then reads console lines (one
// line, one action) from standard input. Tests drive the same console in-process through run().
package host;

import com.mojang.authlib.GameProfile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import me.lucko.fabric.api.permissions.v0.Permissions;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1268;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3675;
import net.minecraft.class_3965;
import net.minecraft.class_437;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.server.MinecraftServer;

import org.lwjgl.glfw.GLFW;

public final class Launcher {
    private static final StringBuilder captured = new StringBuilder();
    private final MinecraftServer server;
    private final class_310 client;
    private boolean running = true;

    private Launcher(MinecraftServer server, class_310 client) {
        this.server = server;
        this.client = client;
    }

    public static void print(String line) {
        System.out.println(line);
        synchronized (captured) {
            captured.append(line).append('\n');
        }
    }

    public static void main(String[] args) throws Exception {
        Launcher launcher = start(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // The next line is read only while running, so "stop" ends the launcher without waiting for input.
        for (String line; launcher.running && (line = in.readLine()) != null; ) launcher.run(line);
        if (launcher.running) launcher.run("stop");
    }

    /** Arguments: --server (dedicated server), --dir <run dir>, --mods <id,id> (mods the loader reports as loaded). */
    public static Launcher start(String... args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        List<String> list = Arrays.asList(args);
        boolean dedicated = list.contains("--server");
        Path runDir = Path.of(list.contains("--dir") ? list.get(list.indexOf("--dir") + 1) : "run").toAbsolutePath();
        List<String> mods = list.contains("--mods") ? List.of(list.get(list.indexOf("--mods") + 1).split(",")) : List.of();
        class_310 client = dedicated ? null : class_310.method_1551() != null ? class_310.method_1551() : new class_310(854, 480);
        FabricLoader.launch(runDir, mods, !dedicated);
        MinecraftServer server = new MinecraftServer(runDir, dedicated);
        server.start();
        print(dedicated ? "Dedicated server started in " + runDir : "Game started in " + runDir + " (integrated server running)");
        return new Launcher(server, client);
    }

    public MinecraftServer server() {
        return server;
    }

    /** Runs one console line and answers what it printed. */
    public String run(String line) {
        synchronized (captured) {
            captured.setLength(0);
        }
        try {
            execute(line.trim());
        } catch (RuntimeException e) {
            print("Error: " + e);
            e.printStackTrace();
        }
        synchronized (captured) {
            return captured.toString();
        }
    }

    private void execute(String line) {
        String[] words = line.split("\\s+");
        if (line.isEmpty() || line.startsWith("#")) return;
        if (line.startsWith("/")) {
            server.method_3734().method_44252(new class_2168(server, null, 4), line);
            return;
        }
        switch (words[0]) {
            case "as" -> {
                class_3222 player = server.method_3760().method_14566(words[1]);
                if (player == null) print("No player was found");
                else server.method_3734().method_44252(new class_2168(server, player, player.method_5687(4) ? 4 : 0), line.substring(line.indexOf('/')));
            }
            case "join" -> join(words[1], words.length > 2 && words[2].equals("op"), true);
            case "player" -> join(words[1], words.length > 2 && words[2].equals("op"), false);
            case "leave" -> {
                if (clientPlayer() != null) server.method_3760().remove(clientPlayer());
            }
            case "kick" -> {
                class_3222 player = server.method_3760().method_14566(words[1]);
                if (player != null) server.method_3760().remove(player);
            }
            case "perm" -> Permissions.grant(words[1], words[2]);
            case "pos" -> {
                float yaw = words.length > 5 ? Float.parseFloat(words[4]) : 0.0F, pitch = words.length > 5 ? Float.parseFloat(words[5]) : 0.0F;
                double x = Double.parseDouble(words[1]), y = Double.parseDouble(words[2]), z = Double.parseDouble(words[3]);
                requireJoined().method_5808(x, y, z, yaw, pitch);
                client.field_1724.method_5808(x, y, z, yaw, pitch);
            }
            case "aim" -> client.field_1765 = words[1].equals("none")
                    ? new class_239(class_243.field_1353, class_239.class_240.field_1333)
                    : new class_3965(new class_2338(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3])));
            case "key" -> pressKey(words[1]);
            case "rightclick" -> rightClick();
            case "click" -> {
                double x = Double.parseDouble(words[1]), y = Double.parseDouble(words[2]);
                moveMouse(x, y).method_25402(x, y, 0);
                if (client.field_1755 != null) client.field_1755.method_25406(x, y, 0);
            }
            case "drag" -> {
                double x1 = Double.parseDouble(words[1]), y1 = Double.parseDouble(words[2]), x2 = Double.parseDouble(words[3]), y2 = Double.parseDouble(words[4]);
                class_437 screen = moveMouse(x1, y1);
                screen.method_25402(x1, y1, 0);
                moveMouse(x2, y2);
                screen.method_25403(x2, y2, 0, x2 - x1, y2 - y1);
                screen.method_25406(x2, y2, 0);
            }
            case "scroll" -> {
                double x = Double.parseDouble(words[1]), y = Double.parseDouble(words[2]);
                moveMouse(x, y).method_25401(x, y, Double.parseDouble(words[3]));
            }
            case "type" -> {
                class_437 screen = moveMouse(client.mouseX, client.mouseY);
                for (char c : line.substring(line.indexOf(' ') + 1).toCharArray()) screen.method_25400(c, 0);
            }
            case "tick" -> {
                int n = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < n; i++) tick();
            }
            case "screen" -> {
                client.renderFrame();
                print("[screen " + (client.field_1755 == null ? "none" : client.field_1755.getClass().getSimpleName()) + "]");
                client.screenStrings.forEach(Launcher::print);
            }
            case "hud" -> {
                client.renderFrame();
                print("[hud]");
                client.hudStrings.forEach(Launcher::print);
            }
            case "screenshot" -> {
                client.renderFrame();
                try {
                    ImageIO.write(client.screenshot(), "png", Path.of(words[1]).toFile());
                } catch (java.io.IOException e) {
                    throw new IllegalStateException(e);
                }
                print("Saved screenshot " + words[1]);
            }
            case "time" -> {
                for (class_3218 world : server.method_3738()) world.setTimeOfDay(Long.parseLong(words[1]));
                if (client != null && client.field_1687 != null) client.field_1687.setTimeOfDay(Long.parseLong(words[1]));
            }
            case "stop" -> stop();
            default -> print("Unknown console line: " + line);
        }
    }

    /** One game tick: the server's, then the client's. Frames are rendered only when asked for. */
    private void tick() {
        server.tick();
        if (client != null) client.tick();
    }

    public void stop() {
        if (!running) return;
        running = false;
        server.stop();
        print("Stopped");
    }

    private void join(String name, boolean op, boolean withClient) {
        if (server.method_3760().method_14566(name) != null) {
            print(name + " is already online");
            return;
        }
        if (withClient && (client == null || client.method_1562() != null)) {
            print(client == null ? "A dedicated server has no client to join with" : "The client is already in a world");
            return;
        }
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        if (op) server.method_3760().method_14582(profile);
        class_634 handler = withClient ? new class_634() : null;
        class_3222 player = server.method_3760().connect(profile, handler);
        print(name + " joined the game");
        if (withClient) {
            class_638 world = new class_638(class_1937.field_25179);
            world.setTimeOfDay(server.method_30002().method_8532());
            class_746 clientPlayer = new class_746(world, profile);
            clientPlayer.method_5808(player.method_19538().field_1352, player.method_19538().field_1351, player.method_19538().field_1350, 0.0F, 0.0F);
            client.joinWorld(handler, world, clientPlayer);
        }
    }

    private class_3222 clientPlayer() {
        return client == null || client.method_1562() == null ? null : client.method_1562().server.field_14140;
    }

    private class_3222 requireJoined() {
        if (clientPlayer() == null) throw new IllegalStateException("The client is not in a world");
        return clientPlayer();
    }

    private class_437 moveMouse(double x, double y) {
        client.mouseX = x;
        client.mouseY = y;
        if (client.field_1755 == null) throw new IllegalStateException("No screen is open");
        return client.field_1755;
    }

    private void pressKey(String name) {
        int code;
        try {
            code = GLFW.class.getField("GLFW_KEY_" + name.toUpperCase()).getInt(null);
        } catch (ReflectiveOperationException e) {
            print("Unknown key " + name);
            return;
        }
        if (client.field_1755 != null) client.field_1755.method_25404(code, 0, 0);
        else class_304.method_1420(class_3675.method_15985(code, 0));
    }

    /** The use button: UseBlockCallback when aiming at a block, else UseItemCallback. */
    private void rightClick() {
        if (client.field_1755 != null || client.field_1724 == null || client.field_1687 == null) return;
        // Here the block listeners' answer always ends the click, and only the main hand is tried.
        // In the game, a block use that passes goes on to item use, and the off hand is tried
        // after the main hand.
        if (client.field_1765 instanceof class_3965 hit && hit.method_17783() == class_239.class_240.field_1332) {
            UseBlockCallback.EVENT.invoker().interact(client.field_1724, client.field_1687, class_1268.field_5808, hit);
            return;
        }
        UseItemCallback.EVENT.invoker().interact(client.field_1724, client.field_1687, class_1268.field_5808);
    }
}
