// Stand-in for Minecraft 1.20.1: net.minecraft.server.players.PlayerList, only what the mod calls.
package net.minecraft.server.players;

public class PlayerList {
}
