// Stand-in for Forge 47: net.minecraftforge.client.event.RenderNameTagEvent, only what the mod calls.
package net.minecraftforge.client.event;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityEvent;

/**
 * Asks whether (and with which text) an entity's name tag is drawn: result ALLOW forces it,
 * DENY hides it, DEFAULT leaves it to the renderer.
 */
public class RenderNameTagEvent extends EntityEvent {
    private Component content;

    public RenderNameTagEvent(Entity entity, Component content) {
        super(entity);
        this.content = content;
    }

    public void setContent(Component contents) {
        this.content = contents;
    }

    public Component getContent() {
        return content;
    }
}
