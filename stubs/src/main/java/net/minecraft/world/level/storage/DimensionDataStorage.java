// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.storage.DimensionDataStorage, only what the mod calls.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/** A level's SavedData by name, read from and written to <world>/data/<name>.dat. */
public class DimensionDataStorage {
    private final File dataFolder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    private File file(String name) {
        return new File(dataFolder, name + ".dat");
    }

    /** computeIfAbsent: the loaded or saved data of that name, else newly created data. */
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        T data = m_164858_(loader, name);
        if (data == null) {
            data = factory.get();
            cache.put(name, data);
        }
        return data;
    }

    /** get: the loaded or saved data of that name, or null. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> loader, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) return (T) cached;
        File file = file(name);
        if (!file.exists()) return null;
        CompoundTag root;
        try {
            root = NbtIo.readCompressed(file);
        } catch (IOException e) {
            throw new UncheckedIOException("Reading " + file + " failed", e);
        }
        T data = loader.apply(root.m_128469_("data"));
        if (data != null) cache.put(name, data);
        return data;
    }

    /** Writes every changed data to its file. */
    public void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            entry.getValue().save(file(entry.getKey()));
        }
    }
}
