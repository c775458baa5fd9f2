// Stand-in for Fabric API's WorldRenderEvents.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;

public final class WorldRenderEvents {
    public static final Event<End> END = new Event<>(listeners -> context -> listeners.forEach(l -> l.onEnd(context)));

    private WorldRenderEvents() {
    }

    public interface End {
        void onEnd(WorldRenderContext context);
    }
}
