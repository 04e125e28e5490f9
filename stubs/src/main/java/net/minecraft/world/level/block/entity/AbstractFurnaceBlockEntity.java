// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity, only what the mod calls.
package net.minecraft.world.level.block.entity;

public class AbstractFurnaceBlockEntity extends BlockEntity implements net.minecraft.world.Container {
}
