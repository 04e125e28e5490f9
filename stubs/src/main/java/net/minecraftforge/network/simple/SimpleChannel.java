// Stand-in for Forge 47: net.minecraftforge.network.simple.SimpleChannel, only what the mod calls.
package net.minecraftforge.network.simple;

public class SimpleChannel {
}
