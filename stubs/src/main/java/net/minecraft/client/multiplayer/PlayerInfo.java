// Stand-in for Minecraft 1.20.1: net.minecraft.client.multiplayer.PlayerInfo, only what the mod calls.
package net.minecraft.client.multiplayer;

public class PlayerInfo {
}
