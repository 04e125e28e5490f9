// Stand-in for Minecraft 1.20.1: net.minecraft.network.FriendlyByteBuf, only what the mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Packet bytes over a netty ByteBuf: var-ints, UTF-8 strings, UUIDs, positions, items as NBT. */
public class FriendlyByteBuf {
    /**
     * Wraps a netty buffer and writes and reads values in packet encodings. Failures surface as
     * IllegalStateException or UncheckedIOException, where Minecraft's buffer throws netty's
     * EncoderException and DecoderException.
     */
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public int writerIndex() {
        return source.writerIndex();
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public FriendlyByteBuf writeInt(int value) {
        source.writeInt(value);
        return this;
    }

    public int readInt() {
        return source.readInt();
    }

    public FriendlyByteBuf writeFloat(float value) {
        source.writeFloat(value);
        return this;
    }

    public float readFloat() {
        return source.readFloat();
    }

    /** writeVarInt: 7 bits a byte, high bit set while more bytes follow. */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new IllegalStateException("A var-int ran past five bytes");
        } while ((b & 0x80) != 0);
        return value;
    }

    /** writeUtf: var-int byte length, then UTF-8 bytes; fails if longer than maxLength chars. */
    public FriendlyByteBuf m_130072_(String value, int maxLength) {
        if (value.length() > maxLength) {
            throw new IllegalStateException("Cannot write a string of " + value.length() + " characters; the limit is " + maxLength);
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    public String m_130136_(int maxLength) {
        int length = m_130242_();
        if (length < 0 || length > maxLength * 3) {
            throw new IllegalStateException("Bad byte length for a string: " + length);
        }
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        String value = new String(bytes, StandardCharsets.UTF_8);
        if (value.length() > maxLength) {
            throw new IllegalStateException("Read a string of " + value.length() + " characters; the limit is " + maxLength);
        }
        return value;
    }

    public FriendlyByteBuf m_130077_(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    public UUID m_130259_() {
        return new UUID(source.readLong(), source.readLong());
    }

    public FriendlyByteBuf m_130064_(BlockPos pos) {
        source.writeLong(pos.m_121878_());
        return this;
    }

    public BlockPos m_130135_() {
        return BlockPos.m_122022_(source.readLong());
    }

    public FriendlyByteBuf m_130085_(ResourceLocation id) {
        return m_130072_(id.toString(), 32767);
    }

    public ResourceLocation m_130281_() {
        return new ResourceLocation(m_130136_(32767));
    }

    public FriendlyByteBuf m_130068_(Enum<?> value) {
        return m_130130_(value.ordinal());
    }

    public <T extends Enum<T>> T m_130066_(Class<T> type) {
        return type.getEnumConstants()[m_130242_()];
    }

    /** writeItem: a present flag, then the stack saved as NBT. */
    public FriendlyByteBuf m_130055_(ItemStack stack) {
        // The whole stack goes out as saved NBT. Minecraft instead writes the item id as a
        // var-int, a count byte and then only the stack's shared tag, so the two byte layouts do
        // not match.
        if (stack == null || stack.m_41619_()) {
            writeBoolean(false);
        } else {
            writeBoolean(true);
            writeNbt(stack.m_41739_(new CompoundTag()));
        }
        return this;
    }

    public ItemStack m_130267_() {
        if (!readBoolean()) return ItemStack.f_41583_;
        return ItemStack.m_41712_(readNbt());
    }

    private void writeNbt(CompoundTag tag) {
        try {
            NbtIo.write(tag, new ByteBufOutputStream(source));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private CompoundTag readNbt() {
        try {
            // No size cap applies here, whereas Minecraft's readNbt stops once the accounted NBT
            // passes 2,097,152 bytes.
            return NbtIo.read(new ByteBufInputStream(source));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
