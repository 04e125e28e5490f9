// Stand-in for Forge 47: net.minecraftforge.event.server.ServerStoppedEvent, only what the mod calls.
package net.minecraftforge.event.server;

public class ServerStoppedEvent extends net.minecraftforge.eventbus.api.Event {
}
