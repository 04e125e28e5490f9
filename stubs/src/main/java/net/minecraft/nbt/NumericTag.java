// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.NumericTag, only what the mod calls.
package net.minecraft.nbt;

/** Base of the number tags: any of them can be read back as another number type. */
public abstract class NumericTag implements Tag {
    public abstract Number value();

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).value().equals(value());
    }

    @Override
    public int hashCode() {
        return value().hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(value());
    }
}
