// Stand-in for Forge 47: net.minecraftforge.common.extensions.IForgeMenuType, only what the mod calls.
package net.minecraftforge.common.extensions;

public interface IForgeMenuType<T extends net.minecraft.world.inventory.AbstractContainerMenu> {
}
