// Stand-in for Forge 47: net.minecraftforge.registries.DeferredRegister, only what the mod calls.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;
import standin.HostRegistry;
import standin.ModLoader;

/**
 * A mod's list of entries for one registry: suppliers are called, and the values registered
 * under modid:name, when the loader runs the registry step for the mod bus this was attached to.
 */
public class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private boolean registered;
    private boolean filled;

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) {
        if (filled) {
            throw new IllegalStateException("This register's entries were already filled; it takes no more");
        }
        RegistryObject<I> ret = new RegistryObject<>(new ResourceLocation(modid, name));
        if (entries.putIfAbsent((RegistryObject<T>) ret, sup) != null) {
            throw new IllegalArgumentException("The name " + name + " is already taken in this register");
        }
        return ret;
    }

    /** Attaches this register to the mod bus: its entries are created on that bus's registry step. */
    public void register(IEventBus bus) {
        if (registered) {
            throw new IllegalStateException("This register is already attached to a bus");
        }
        registered = true;
        ModLoader.addDeferredRegister(bus, this);
    }

    public IForgeRegistry<T> getRegistry() {
        return registry;
    }

    /** Called by the loader's registry step: creates every entry and binds its RegistryObject. */
    @SuppressWarnings("unchecked")
    public void fill() {
        filled = true;
        for (Map.Entry<RegistryObject<T>, Supplier<? extends T>> entry : entries.entrySet()) {
            T value = entry.getValue().get();
            if (value == null) {
                throw new NullPointerException("The supplier for " + entry.getKey().getId() + " gave null");
            }
            ((HostRegistry<T>) registry).register(entry.getKey().getId(), value);
            entry.getKey().updateReference(value);
        }
    }
}
