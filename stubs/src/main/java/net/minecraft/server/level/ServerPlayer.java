// Stand-in for Minecraft 1.20.1: net.minecraft.server.level.ServerPlayer, only what the mod calls.
package net.minecraft.server.level;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
}
