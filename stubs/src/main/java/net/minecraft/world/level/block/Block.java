// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.Block, only what the mod calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    /** Every block in registration order (the host's block list). */
    static final List<Block> ALL = new ArrayList<>();

    protected final Properties settings;
    private final List<Property<?>> stateProperties;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private BlockState defaultState;
    ResourceLocation id;

    public Block(Properties settings, Property<?>... stateProperties) {
        this.settings = settings;
        this.stateProperties = List.of(stateProperties);
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : stateProperties) values.put(property, property.getPossibleValues().iterator().next());
        this.defaultState = stateFor(values);
    }

    /** The canonical state of this block with exactly these property values. */
    public BlockState stateFor(Map<Property<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Collections.unmodifiableMap(new LinkedHashMap<>(values)), v -> new BlockState(this, v));
    }

    public List<Property<?>> getStateProperties() {
        return stateProperties;
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    /** defaultBlockState */
    public final BlockState m_49966_() {
        return defaultState;
    }

    /** asItem: the item of this block (AIR when it has none). */
    public Item m_5456_() {
        return Item.m_41439_(this);
    }

    /** byItem: the block an item places, AIR for other items. */
    public static Block m_49814_(Item item) {
        if (item == null) return Blocks.f_50016_;
        for (Block block : ALL) {
            if (block != Blocks.f_50016_ && block.m_5456_() == item) return block;
        }
        return Blocks.f_50016_;
    }

    /** getId: the numeric id of a block state. */
    public static int m_49956_(BlockState state) {
        return state == null ? 0 : state.globalId();
    }

    /** getDrops: the plain loot of a broken block. */
    public static List<ItemStack> m_49874_(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity,
                                          Entity entity, ItemStack tool) {
        // Uses only the level's random and passes the tool on, ignoring pos, blockEntity and
        // entity. Minecraft builds these drops from the block's loot table with all of them as
        // loot parameters.
        return state.m_60734_().getDrops(state, level.random, tool);
    }

    public ResourceLocation getId() {
        return id;
    }

    // ---- behaviour, overridden by the block kinds ----

    public List<ItemStack> getDrops(BlockState state, Random random, ItemStack tool) {
        // The tool reaches neither the Drops hook nor the default item drop, so the loot is the
        // same whatever breaks the block. In Minecraft, blocks that need the correct tool drop
        // nothing without it, and Silk Touch or Fortune change the loot.
        if (settings.drops != null) return settings.drops.drops(state, random);
        Item item = m_5456_();
        List<ItemStack> drops = new ArrayList<>();
        if (item != null && !new ItemStack(item).m_41619_()) drops.add(new ItemStack(item));
        return drops;
    }

    public VoxelShape getCollisionShape(BlockState state) {
        return settings.collision ? settings.shape : VoxelShape.EMPTY;
    }

    public boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) {
        if (settings.needsSupport) {
            BlockState below = level.m_8055_(pos.m_7495_());
            return below.m_60734_().getCollisionShape(below).supportsCenterTop();
        }
        // One soil list serves every plant here. In Minecraft each plant checks its own soil, and
        // grass, flowers and saplings accept the whole dirt block tag, which includes podzol,
        // mycelium and rooted dirt.
        if (settings.needsSoil) {
            BlockState below = level.m_8055_(pos.m_7495_());
            return below.m_60734_() == Blocks.f_50440_ || below.m_60734_() == Blocks.f_50493_
                    || below.m_60734_() == Blocks.f_50546_ || below.m_60734_() == Blocks.f_50093_;
        }
        return true;
    }

    public FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    /** The state placed by a block item: facing blocks face the player. */
    public BlockState getStateForPlacement(Direction playerFacing, Direction clickedFace) {
        return m_49966_();
    }

    /** Called after the block was placed (two-block blocks place their other half). */
    public void setPlacedBy(Level level, BlockPos pos, BlockState state) {
    }

    /** Called when the block at pos was replaced by another block. */
    public void onRemove(Level level, BlockPos pos, BlockState state, BlockState newState) {
    }

    public boolean hasBlockEntity() {
        return false;
    }

    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return null;
    }

    public void randomTick(BlockState state, ServerLevel level, BlockPos pos, Random random) {
    }

    public boolean isRandomlyTicking(BlockState state) {
        return false;
    }

    public int lightEmission(BlockState state) {
        return settings.light;
    }

    public boolean isAir() {
        return settings.air;
    }

    public boolean isReplaceable() {
        return settings.replaceable;
    }

    public float destroyTime() {
        return settings.destroyTime;
    }

    public MapColor mapColor() {
        return settings.mapColor;
    }

    @Override
    public String toString() {
        return "Block{" + id + "}";
    }

    /** How a block behaves: collision, replaceability, hardness, light, map colour, drops. */
    public static class Properties {
        boolean collision = true;
        VoxelShape shape = VoxelShape.BLOCK;
        boolean replaceable;
        boolean air;
        boolean needsSoil;
        boolean needsSupport;
        float destroyTime = 1.0F;
        int light;
        MapColor mapColor = MapColor.STONE;
        Drops drops;

        public static Properties of() {
            return new Properties();
        }

        public Properties noCollission() {
            this.collision = false;
            return this;
        }

        public Properties shape(VoxelShape shape) {
            this.shape = shape;
            return this;
        }

        public Properties replaceable() {
            this.replaceable = true;
            return this;
        }

        public Properties air() {
            this.air = true;
            this.collision = false;
            this.replaceable = true;
            this.destroyTime = 0.0F;
            this.drops = (state, random) -> new ArrayList<>();
            return this;
        }

        /** A plant that needs grass, dirt or farmland below it. */
        public Properties plant() {
            this.collision = false;
            this.needsSoil = true;
            this.destroyTime = 0.0F;
            return this;
        }

        /** Stands on the middle of the top face of the block below (torches). */
        public Properties needsSupport() {
            this.needsSupport = true;
            return this;
        }

        public Properties strength(float destroyTime) {
            this.destroyTime = destroyTime;
            return this;
        }

        public Properties lightLevel(int light) {
            this.light = light;
            return this;
        }

        public Properties mapColor(MapColor mapColor) {
            this.mapColor = mapColor;
            return this;
        }

        public Properties drops(Drops drops) {
            this.drops = drops;
            return this;
        }

        public Properties dropsNothing() {
            return drops((state, random) -> new ArrayList<>());
        }

        /** Drops the given item instead of the block's own. */
        public Properties dropsItem(Supplier<Item> item) {
            return drops((state, random) -> {
                List<ItemStack> list = new ArrayList<>();
                list.add(new ItemStack(item.get()));
                return list;
            });
        }
    }

    /** Plain loot of a block state. */
    public interface Drops {
        List<ItemStack> drops(BlockState state, Random random);
    }
}
