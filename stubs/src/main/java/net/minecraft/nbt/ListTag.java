// Stand-in for Minecraft 1.20.1: net.minecraft.nbt.ListTag, only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of tags that all have the same type. */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type;

    public ListTag() {
    }

    byte elementType() {
        return type;
    }

    @Override
    public byte getId() {
        return 9;
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        copy.type = type;
        for (Tag t : list) copy.list.add(t.m_6426_());
        return copy;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? 0 : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    static ListTag readPayload(DataInput in, int depth) throws IOException {
        byte elementType = in.readByte();
        int n = in.readInt();
        if (n < 0) throw new IOException("A list cannot have length " + n);
        ListTag tag = new ListTag();
        tag.type = elementType;
        for (int i = 0; i < n; i++) tag.list.add(Tag.read(elementType, in, depth + 1));
        return tag;
    }

    public CompoundTag m_128728_(int index) {
        if (index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c) return c;
        return new CompoundTag();
    }

    private void checkType(Tag t) {
        if (list.isEmpty()) {
            type = t.getId();
        } else if (t.getId() != type) {
            throw new UnsupportedOperationException("A list of type " + type + " cannot hold a tag of type " + t.getId());
        }
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag element) {
        // Replacing the only element gives the list the new tag's type, whereas Minecraft's
        // ListTag throws whenever the type differs.
        if (list.size() == 1 && index == 0) type = element.getId();
        else checkType(element);
        return list.set(index, element);
    }

    @Override
    public void add(int index, Tag element) {
        checkType(element);
        list.add(index, element);
    }

    @Override
    public Tag remove(int index) {
        Tag t = list.remove(index);
        if (list.isEmpty()) type = 0;
        return t;
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag l && l.list.equals(list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        // Java's list form puts a comma and a space between items, while Minecraft's string form
        // puts a bare comma between them.
        return list.toString();
    }
}
