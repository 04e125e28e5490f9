// Stand-in for Minecraft 1.20.1: net.minecraft.network.syncher.EntityDataSerializer, only what the mod calls.
package net.minecraft.network.syncher;

/** Names the value type of a synched data slot (the host shares entity objects, so nothing is sent). */
public interface EntityDataSerializer<T> {
}
