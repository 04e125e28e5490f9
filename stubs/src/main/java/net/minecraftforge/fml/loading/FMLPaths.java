// Stand-in for Forge 47: net.minecraftforge.fml.loading.FMLPaths, only what the mod calls.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.ModLoader;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** The folder under the game directory, created when first asked for. */
    public Path get() {
        Path path = relative.isEmpty() ? ModLoader.gameDir() : ModLoader.gameDir().resolve(relative);
        try {
            Files.createDirectories(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }
}
