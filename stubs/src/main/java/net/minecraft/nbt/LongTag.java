// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.LongTag, only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Wraps one long; valueOf always makes a new tag, where Minecraft reuses cached tags for -128 to
 * 1024.
 */
public final class LongTag extends NumericTag {
    private final long data;

    private LongTag(long data) {
        this.data = data;
    }

    public static LongTag valueOf(long data) {
        return new LongTag(data);
    }

    @Override
    public Long value() {
        return data;
    }

    @Override
    public byte getId() {
        return 4;
    }

    @Override
    public Tag m_6426_() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(data);
    }
}
