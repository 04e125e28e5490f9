// Stand-in for Forge 47: net.minecraftforge.registries.ForgeRegistries, only what the mod calls.
package net.minecraftforge.registries;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import standin.HostRegistry;

/** The same registries as BuiltInRegistries, typed for Forge. */
public class ForgeRegistries {
    public static final IForgeRegistry<Block> BLOCKS = HostRegistry.BLOCKS;
    public static final IForgeRegistry<Item> ITEMS = HostRegistry.ITEMS;
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = HostRegistry.ENTITY_TYPES;
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = HostRegistry.MENU_TYPES;
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = HostRegistry.SOUND_EVENTS;
}
