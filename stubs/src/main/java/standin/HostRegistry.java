// Stand-in host glue: the one registry implementation behind BuiltInRegistries and ForgeRegistries.
package standin;

import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.IForgeRegistry;

/**
 * Ids to values and back, in registration order. Vanilla constants register themselves here with
 * their minecraft: ids from their static initialisers (e.g. {@code HostRegistry.ITEMS.register("stone", item)});
 * mods fill it through DeferredRegister on the loader's registry step. A defaulted registry answers
 * unknown ids and values with its default entry, as the game's item/block/entity registries do.
 */
public final class HostRegistry<T> implements Registry<T>, IForgeRegistry<T> {
    public static final HostRegistry<Block> BLOCKS = new HostRegistry<>("block", "air");
    public static final HostRegistry<Item> ITEMS = new HostRegistry<>("item", "air");
    public static final HostRegistry<EntityType<?>> ENTITY_TYPES = new HostRegistry<>("entity_type", "pig");
    public static final HostRegistry<MenuType<?>> MENU_TYPES = new HostRegistry<>("menu", null);
    public static final HostRegistry<SoundEvent> SOUND_EVENTS = new HostRegistry<>("sound_event", null);

    private final ResourceLocation name;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    private HostRegistry(String name, String defaultKey) {
        this.name = new ResourceLocation(name);
        this.defaultKey = defaultKey == null ? null : new ResourceLocation(defaultKey);
    }

    /** Registers a value under "ns:path" (no namespace: minecraft) and returns it. */
    public <V extends T> V register(String id, V value) {
        return register(new ResourceLocation(id), value);
    }

    public <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate id " + id + " in registry " + name);
        }
        if (byValue.containsKey(value)) {
            throw new IllegalStateException("Value registered twice in registry " + name + ": " + id + " and " + byValue.get(value));
        }
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    /** getKey: the id of a value; a defaulted registry gives its default id for an unknown value. */
    @Override
    public ResourceLocation m_7981_(T value) {
        ResourceLocation id = byValue.get(value);
        return id != null ? id : defaultKey;
    }

    @Override
    public ResourceLocation getKey(T value) {
        return m_7981_(value);
    }

    /** The value of an id; a defaulted registry gives its default value for an unknown id. */
    @Override
    public T getValue(ResourceLocation id) {
        T value = id == null ? null : byId.get(id);
        return value != null || defaultKey == null ? value : byId.get(defaultKey);
    }

    @Override
    public Collection<T> getValues() {
        return Collections.unmodifiableCollection(byId.values());
    }

    @Override
    public String toString() {
        return "Registry[" + name + ", " + byId.size() + " entries]";
    }
}
