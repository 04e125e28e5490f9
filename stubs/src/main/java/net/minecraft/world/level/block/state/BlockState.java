// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.state.BlockState, only what the mod calls.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private static int nextId;

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;
    private final int globalId = nextId++;

    /** Made only by Block.stateFor, which keeps one instance per block and values. */
    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public int globalId() {
        return globalId;
    }

    /** getBlock */
    public Block m_60734_() {
        return block;
    }

    /** is(Block) */
    public boolean m_60713_(Block other) {
        return block == other;
    }

    /** is(TagKey) */
    public boolean m_204336_(TagKey<Block> tag) {
        return block.getId() != null && standin.Tags.isIn(tag, block.getId());
    }

    /** isAir */
    public boolean m_60795_() {
        return block.isAir();
    }

    /** hasProperty */
    public <T extends Comparable<T>> boolean m_61138_(Property<T> property) {
        return values.containsKey(property);
    }

    /** getValue */
    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) {
            throw new IllegalArgumentException("Block state " + this + " has no property " + property);
        }
        return property.getValueClass().cast(value);
    }

    /** setValue */
    public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Block state " + this + " has no property " + property + " to change");
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Value " + value + " is not one " + property + " allows, on " + this);
        }
        if (value.equals(values.get(property))) return this;
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.stateFor(changed);
    }

    /** getCollisionShape */
    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        // Level and position are ignored and no collision context is used, so the shape depends on
        // the state alone.
        return block.getCollisionShape(this);
    }

    /** blocksMotion: a solid block that stops movement. */
    public boolean m_280555_() {
        // Any state with a non-empty collision shape counts here; Minecraft instead uses the
        // state's solid flag and excludes cobwebs and bamboo saplings.
        return !block.getCollisionShape(this).m_83281_() && !block.isAir();
    }

    /** isFaceSturdy: whether a full face supports things standing on it. */
    public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
        // Position and face are ignored: a full-cube collision shape makes every face sturdy,
        // while Minecraft tests the given face of the support shape.
        return block.getCollisionShape(this).isFullBlock();
    }

    /** getFluidState */
    public FluidState m_60819_() {
        return block.getFluidState(this);
    }

    /** canSurvive */
    public boolean m_60710_(BlockGetter level, BlockPos pos) {
        return block.canSurvive(this, level, pos);
    }

    /** canBeReplaced */
    public boolean m_247087_() {
        return block.isReplaceable();
    }

    /** getDestroySpeed: the block's hardness, -1 for unbreakable blocks. */
    public float m_60800_(BlockGetter level, BlockPos pos) {
        return block.destroyTime();
    }

    /** hasBlockEntity */
    public boolean m_155947_() {
        return block.hasBlockEntity();
    }

    /** Forge's canEntityDestroy: only the ender dragon and the wither are refused blocks, and neither exists here. */
    public boolean canEntityDestroy(BlockGetter level, BlockPos pos, net.minecraft.world.entity.Entity entity) {
        return true;
    }

    /** getMapColor */
    public MapColor m_284242_(BlockGetter level, BlockPos pos) {
        return block.mapColor();
    }

    public int lightEmission() {
        return block.lightEmission(this);
    }

    /** Saved form: {Name, Properties}. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Name", String.valueOf(block.getId()));
        if (!values.isEmpty()) {
            CompoundTag props = new CompoundTag();
            for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet()) {
                props.m_128359_(entry.getKey().getName(), nameOf(entry.getKey(), entry.getValue()));
            }
            tag.m_128365_("Properties", props);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String nameOf(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    public static BlockState load(CompoundTag tag) {
        Block block = Blocks.byId(ResourceLocation.m_135820_(tag.m_128461_("Name")));
        if (block == null) return Blocks.f_50016_.m_49966_();
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>(block.m_49966_().values);
        CompoundTag props = tag.m_128469_("Properties");
        for (Property<?> property : block.getStateProperties()) {
            if (props.m_128441_(property.getName())) {
                property.getValue(props.m_128461_(property.getName())).ifPresent(v -> values.put(property, v));
            }
        }
        return block.stateFor(values);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(String.valueOf(block.getId()));
        if (!values.isEmpty()) {
            text.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> entry : values.entrySet()) {
                if (!first) text.append(',');
                first = false;
                text.append(entry.getKey().getName()).append('=').append(nameOf(entry.getKey(), entry.getValue()));
            }
            text.append(']');
        }
        return text.toString();
    }
}
