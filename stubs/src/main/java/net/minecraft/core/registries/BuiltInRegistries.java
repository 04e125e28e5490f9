// Stand-in for Minecraft 1.20.1: net.minecraft.core.registries.BuiltInRegistries, only what the mod calls.
package net.minecraft.core.registries;

public class BuiltInRegistries {
}
