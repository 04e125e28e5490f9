// Stand-in for Forge 47: net.minecraftforge.network.PacketDistributor, only what the mod calls.
package net.minecraftforge.network;

public class PacketDistributor<T> {
}
