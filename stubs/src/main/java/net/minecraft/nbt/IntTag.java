// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.IntTag, only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Wraps one int; valueOf always makes a new tag, where Minecraft reuses cached tags for -128 to
 * 1024.
 */
public final class IntTag extends NumericTag {
    private final int data;

    private IntTag(int data) {
        this.data = data;
    }

    public static IntTag valueOf(int data) {
        return new IntTag(data);
    }

    @Override
    public Integer value() {
        return data;
    }

    @Override
    public byte getId() {
        return 3;
    }

    @Override
    public Tag m_6426_() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(data);
    }
}
