// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.entity.BannerBlockEntity, only what the mod calls.
package net.minecraft.world.level.block.entity;

public class BannerBlockEntity extends BlockEntity {
}
