// Stand-in for Forge 47: net.minecraftforge.client.event.EntityRenderersEvent, only what the mod calls.
package net.minecraftforge.client.event;

public abstract class EntityRenderersEvent extends net.minecraftforge.eventbus.api.Event {
    public static class RegisterRenderers extends EntityRenderersEvent {
    }
    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
    }
    public static class AddLayers extends EntityRenderersEvent {
    }
}
