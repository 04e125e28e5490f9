// Stand-in for Minecraft 1.20.1: net.minecraft.network.chat.Component, only what the mod calls.
package net.minecraft.network.chat;

public interface Component {
}
