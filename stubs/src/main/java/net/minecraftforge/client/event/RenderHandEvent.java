// Stand-in for Forge 47: net.minecraftforge.client.event.RenderHandEvent, only what the mod calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** Before a first-person hand (and its item) is drawn; cancel to hide it. */
@Cancelable
public class RenderHandEvent extends Event {
}
