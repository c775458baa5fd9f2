/*
 * Answers whether a player holds a permission node by calling the Fabric Permissions API through
 * reflection, so the mod runs whether or not that API is installed. has() rejects null or blank
 * input and the config toggle first. It then asks methodFor() for a static check method and
 * invokes it. Any non-Boolean result or thrown error becomes a denial. The class lookup and method
 * scan are cached in static fields after they succeed.
 */
package com.example.mathiasfabric.server;

import com.example.mathiasfabric.MathiasFabric;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.class_3222;

/**
 * Optional integration with the Fabric Permissions API used by LuckPerms.
 *
 * The API is looked up reflectively at runtime. If it is not present, every
 * permission check here reports false.
 */
final class FabricPermissionsCompat {
    static final String BUILDER_NODE = "sintel.builder";
    static final String ADMIN_NODE = "sintel.admin";

    /**
     * Null until the first lookup; after that it holds the class-load result and is never
     * recomputed.
     */
    private static Boolean available;
    /**
     * Set only when a matching method is found, so a scan that finds nothing is repeated on the
     * next call.
     */
    private static Method entityBooleanCheck;

    private FabricPermissionsCompat() {
    }

    static boolean has(class_3222 player, String permission) {
        if (player == null || permission == null || permission.isBlank()) return false;
        if (!ServerBuilderConfig.useFabricPermissionsApi()) return false;
        Method method = methodFor(player);
        if (method == null) return false;
        try {
            // The target is null because check is static; the trailing false is the answer when
            // the node is undefined.
            Object result = method.invoke(null, player, permission, false);
            return result instanceof Boolean allowed && allowed;
        } catch (Throwable t) {
            MathiasFabric.LOGGER.debug("Sintel Fabric Permissions API check failed for {}.", permission, t);
            return false;
        }
    }

    static boolean available() {
        if (available != null) return available;
        try {
            Class.forName("me.lucko.fabric.api.permissions.v0.Permissions");
            available = true;
        } catch (Throwable ignored) {
            available = false;
        }
        return available;
    }

    private static Method methodFor(class_3222 player) {
        if (entityBooleanCheck != null) return entityBooleanCheck;
        if (!available()) return null;
        try {
            Class<?> permissions = Class.forName("me.lucko.fabric.api.permissions.v0.Permissions");
            for (Method method : permissions.getMethods()) {
                if (!Modifier.isStatic(method.getModifiers()) || !"check".equals(method.getName())) continue;
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 3) continue;
                // Matches against this player's runtime class, so an overload taking a supertype
                // of the player is accepted.
                if (!params[0].isAssignableFrom(player.getClass())) continue;
                if (params[1] != String.class) continue;
                if (params[2] != boolean.class && params[2] != Boolean.class) continue;
                entityBooleanCheck = method;
                return method;
            }
            return null;
        } catch (Throwable t) {
            MathiasFabric.LOGGER.debug("Sintel could not bind Fabric Permissions API.", t);
            return null;
        }
    }
}
