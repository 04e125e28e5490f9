// Stand-in for Forge 47: net.minecraftforge.fml.ModLoadingContext, only what the mod calls.
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import standin.ModLoader;

/** The context of the mod being constructed. */
public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        ModLoader.addConfig(new ModConfig(type, spec, ModLoader.activeModId(), fileName));
    }
}
