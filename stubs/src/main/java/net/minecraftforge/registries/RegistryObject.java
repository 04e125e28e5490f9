// Stand-in for Forge 47: net.minecraftforge.registries.RegistryObject, only what the mod calls.
package net.minecraftforge.registries;

public class RegistryObject<T> implements java.util.function.Supplier<T> {
    private T value;

    public T get() {
        if (value == null) throw new NullPointerException("Registry object not present");
        return value;
    }
}
