// Stand-in for Minecraft 1.20.1: net.minecraft.commands.Commands, only what the mod calls.
package net.minecraft.commands;

public class Commands {
}
