// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.FloatTag, only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Wraps one float; valueOf keeps -0.0 as its own value, where Minecraft returns one shared 0.0 tag
 * for either zero.
 */
public final class FloatTag extends NumericTag {
    private final float data;

    private FloatTag(float data) {
        this.data = data;
    }

    public static FloatTag valueOf(float data) {
        return new FloatTag(data);
    }

    @Override
    public Float value() {
        return data;
    }

    @Override
    public byte getId() {
        return 5;
    }

    @Override
    public Tag m_6426_() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeFloat(data);
    }
}
