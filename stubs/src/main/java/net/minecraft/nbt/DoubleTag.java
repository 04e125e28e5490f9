// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.DoubleTag, only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Wraps one double; valueOf keeps -0.0 as its own value, where Minecraft returns one shared 0.0
 * tag for either zero.
 */
public final class DoubleTag extends NumericTag {
    private final double data;

    private DoubleTag(double data) {
        this.data = data;
    }

    public static DoubleTag valueOf(double data) {
        return new DoubleTag(data);
    }

    @Override
    public Double value() {
        return data;
    }

    @Override
    public byte getId() {
        return 6;
    }

    @Override
    public Tag m_6426_() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeDouble(data);
    }
}
