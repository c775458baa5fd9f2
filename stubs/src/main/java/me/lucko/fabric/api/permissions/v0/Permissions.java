// Stand-in for the Fabric Permissions API: nodes are granted with the console's "perm" line;
// an entity without the node gets the default.
package me.lucko.fabric.api.permissions.v0;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1297;

public final class Permissions {
    private static final Map<String, Set<String>> GRANTED = new HashMap<>();

    private Permissions() {
    }

    public static void grant(String playerName, String node) {
        GRANTED.computeIfAbsent(playerName.toLowerCase(Locale.ROOT), k -> new HashSet<>()).add(node);
    }

    public static boolean check(class_1297 entity, String permission, boolean defaultValue) {
        Set<String> nodes = GRANTED.get(entity.method_5477().getString().toLowerCase(Locale.ROOT));
        return nodes != null && nodes.contains(permission) || defaultValue;
    }
}
