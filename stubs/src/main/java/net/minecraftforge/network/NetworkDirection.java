// Stand-in for Forge 47: net.minecraftforge.network.NetworkDirection, only what the mod calls.
package net.minecraftforge.network;

/** Which way a play message travels. */
public enum NetworkDirection {
    PLAY_TO_SERVER,
    PLAY_TO_CLIENT
}
