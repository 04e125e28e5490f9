// Stand-in for Forge 47: net.minecraftforge.fml.DistExecutor, only what the mod calls.
package net.minecraftforge.fml;

public class DistExecutor {
}
