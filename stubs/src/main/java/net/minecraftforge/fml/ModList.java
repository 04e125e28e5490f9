// Stand-in for Forge 47: net.minecraftforge.fml.ModList, only what the mod calls.
package net.minecraftforge.fml;

import standin.ModLoader;

/** The mods found by the loader (every mods.toml on the class path) plus minecraft and forge. */
public class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return ModLoader.loadedModIds().contains(modId);
    }
}
