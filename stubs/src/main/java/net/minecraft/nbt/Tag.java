// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.Tag, only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** One NBT value. Type ids follow the NBT format (1 byte, 3 int, 4 long, ... 10 compound, 11 int array). */
public interface Tag {
    byte getId();

    Tag m_6426_();

    /** Writes this tag's payload (no type byte, no name). */
    void write(DataOutput out) throws IOException;

    /** Reads one payload of the given type. */
    static Tag read(byte type, DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("NBT nesting goes deeper than 512 levels");
        return switch (type) {
            case 1 -> ByteTag.valueOf(in.readByte());
            case 3 -> IntTag.valueOf(in.readInt());
            case 4 -> LongTag.valueOf(in.readLong());
            case 5 -> FloatTag.valueOf(in.readFloat());
            case 6 -> DoubleTag.valueOf(in.readDouble());
            case 8 -> StringTag.valueOf(in.readUTF());
            case 9 -> ListTag.readPayload(in, depth);
            case 10 -> CompoundTag.readPayload(in, depth);
            case 11 -> IntArrayTag.readPayload(in);
            default -> throw new IOException("Unknown tag type id " + type);
        };
    }
}
