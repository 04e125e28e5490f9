// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.NbtIo, only what the mod calls.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Binary NBT: a root compound written as a named tag (type 10, empty name, payload). */
public final class NbtIo {
    /**
     * Reads and writes a root compound; a leading end byte reads as null here, and readCompressed
     * then returns an empty compound, where Minecraft throws because the root is not a compound.
     */
    private NbtIo() {
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(10);
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag read(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type == 0) return null;
        if (type != 10) throw new IOException("The data does not start with a compound");
        in.readUTF();
        return CompoundTag.readPayload(in, 0);
    }

    /** writeCompressed: gzip file, as the world's .dat files. */
    public static void writeCompressed(CompoundTag tag, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                new GZIPOutputStream(new FileOutputStream(file))))) {
            write(tag, out);
        }
    }

    public static CompoundTag readCompressed(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(new FileInputStream(file))))) {
            CompoundTag tag = read(in);
            return tag == null ? new CompoundTag() : tag;
        }
    }
}
