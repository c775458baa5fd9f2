/*
 * Sets up the common and server side: it registers networking, loads the builder config into the
 * server once it has started, and registers commands. On shutdown it saves the config and then
 * force-saves the builder state, both inside the stopping callback so they run while the server
 * object is still usable.
 */
package com.example.mathiasfabric;

import com.example.mathiasfabric.server.ServerBuilderCommands;
import com.example.mathiasfabric.server.ServerBuilderConfig;
import com.example.mathiasfabric.server.ServerBuilderNetworking;
import com.example.mathiasfabric.server.ServerBuilderState;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MathiasFabric implements ModInitializer {
    public static final String MOD_ID = "mathiasfabric";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        ServerBuilderNetworking.register();
        ServerLifecycleEvents.SERVER_STARTED.register(ServerBuilderConfig::loadIntoServer);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            ServerBuilderConfig.saveFromServer(server);
            ServerBuilderState.forceSave(server);
        });
        ServerBuilderCommands.register();
        LOGGER.info("Sintel common/server initialized.");
    }
}
