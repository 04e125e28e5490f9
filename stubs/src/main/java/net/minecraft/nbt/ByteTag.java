// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.ByteTag, only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Wraps one byte; valueOf makes a new tag on each call, where Minecraft reuses one cached tag per
 * byte value.
 */
public final class ByteTag extends NumericTag {
    private final byte data;

    private ByteTag(byte data) {
        this.data = data;
    }

    public static ByteTag valueOf(byte data) {
        return new ByteTag(data);
    }

    @Override
    public Byte value() {
        return data;
    }

    @Override
    public byte getId() {
        return 1;
    }

    @Override
    public Tag m_6426_() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(data);
    }
}
