// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.storage.loot.BuiltInLootTables, only what the mod calls.
package net.minecraft.world.level.storage.loot;

import net.minecraft.resources.ResourceLocation;

public class BuiltInLootTables {
    /** FISHING */
    public static final ResourceLocation f_78720_ = new ResourceLocation("minecraft", "gameplay/fishing");
}
