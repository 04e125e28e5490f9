// Stand-in for Minecraft 1.20.1: net.minecraft.core.Holder, only what the mod calls.
package net.minecraft.core;

/** A reference to a registered value (banner patterns in the mod). */
public interface Holder<T> {
    T m_203334_();

    /** is(key): whether this holder is the registry entry with that key (plain holders know no key). */
    default boolean m_203565_(net.minecraft.resources.ResourceKey<T> key) {
        return false;
    }

    /** direct: a holder that simply wraps the value. */
    static <T> Holder<T> m_205709_(T value) {
        return () -> value;
    }
}
