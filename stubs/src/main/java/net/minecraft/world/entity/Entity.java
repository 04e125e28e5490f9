// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.Entity, only what the mod calls.
package net.minecraft.world.entity;

public abstract class Entity {
    public enum RemovalReason {
    }
    public interface MoveFunction {
    }
}
