// Stand-in for Forge 47: net.minecraftforge.event.server.ServerStoppedEvent, only what the mod calls.
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

/** Posted once the server has stopped and saved. */
public class ServerStoppedEvent extends Event {
}
