// Stand-in for Forge 47: net.minecraftforge.network.NetworkEvent, only what the mod calls.
package net.minecraftforge.network;

public class NetworkEvent extends net.minecraftforge.eventbus.api.Event {
    public static class Context {
    }
}
