// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.Level, only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import standin.HostRegistry;
import standin.LevelStore;

/** A world's blocks, block entities, entities and time, read and changed through the game's calls. */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));

    protected final LevelStore store;
    /** isClientSide */
    public final boolean f_46443_;
    public final Random random;
    private final ResourceKey<Level> dimension;
    private DamageSources damageSources;

    protected Level(LevelStore store, boolean clientSide, ResourceKey<Level> dimension) {
        this.store = store;
        this.f_46443_ = clientSide;
        this.random = store.random;
        this.dimension = dimension;
    }

    public LevelStore store() {
        return store;
    }

    /** isClientSide */
    public boolean m_5776_() {
        return f_46443_;
    }

    /** dimension */
    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** getServer: null on the client side. */
    public abstract MinecraftServer m_7654_();

    /** damageSources */
    public DamageSources m_269111_() {
        if (damageSources == null) damageSources = new DamageSources();
        return damageSources;
    }

    public GameRules getGameRules() {
        return store.gameRules;
    }

    // ---- time ----

    /** getGameTime */
    public long m_46467_() {
        return store.gameTime;
    }

    /** getDayTime */
    public long m_46468_() {
        return store.dayTime;
    }

    /** How much the sky is darkened at this time of day: 0 at noon, 11 at midnight. */
    public int getSkyDarken() {
        // This is worked out from day time alone on every call, with no rain or thunder dimming,
        // unlike the game, which keeps a value updated each tick. Day time 6000 gives day 0 and
        // brightness -1.5, clamped to 0, so 0. Day time 18000 gives day 0.5 and brightness 2.5,
        // clamped to 1, so 11.
        double day = ((store.dayTime % 24000L) / 24000.0D) - 0.25D;
        day = day - Math.floor(day);
        double eased = 0.5D - Math.cos(day * Math.PI) / 2.0D;
        double sunAngle = (day * 2.0D + eased) / 3.0D;
        double brightness = 1.0D - (Math.cos(sunAngle * Math.PI * 2.0D) * 2.0D + 0.5D);
        brightness = Math.max(0.0D, Math.min(1.0D, brightness));
        return (int) (brightness * 11.0D);
    }

    /** isDay */
    public boolean m_46461_() {
        // There is no check for a dimension with fixed time, which the game's isDay makes, so day
        // and night follow day time in every dimension.
        return getSkyDarken() < 4;
    }

    // ---- blocks ----

    /** getMinBuildHeight */
    public int m_141937_() {
        return LevelStore.MIN_Y;
    }

    /** getMaxBuildHeight */
    public int m_151558_() {
        return LevelStore.MAX_Y;
    }

    /** isOutsideBuildHeight */
    public boolean m_151570_(BlockPos pos) {
        return pos.m_123342_() < LevelStore.MIN_Y || pos.m_123342_() >= LevelStore.MAX_Y;
    }

    /** hasChunkAt: the whole flat world is loaded. */
    public boolean m_46805_(BlockPos pos) {
        return true;
    }

    /** hasChunk */
    public boolean m_7232_(int chunkX, int chunkZ) {
        return true;
    }

    /** getBlockState */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        if (m_151570_(pos)) return Blocks.f_50016_.m_49966_();
        return store.getBlockState(pos);
    }

    /** getFluidState */
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    /** getBlockEntity */
    public BlockEntity m_7702_(BlockPos pos) {
        return store.blockEntities.get(pos.m_121878_());
    }

    /** setBlock: stores the state, keeps block entities in step, pops neighbours (plants, torches) left without support. */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // flags is ignored: the same steps run whatever bits are passed, where the game uses them
        // to choose client and neighbour updates.
        if (m_151570_(pos)) return false;
        pos = pos.m_7949_();
        BlockState old = store.getBlockState(pos);
        if (old == state) return false;
        store.putBlockState(pos, state);
        long key = pos.m_121878_();
        if (old.m_60734_() != state.m_60734_()) {
            BlockEntity removed = store.blockEntities.remove(key);
            if (removed != null) {
                removed.setRemoved();
                // Container contents are dropped here for every removed container block entity; in
                // the game that is left to each block's own onRemove.
                if (!f_46443_ && removed instanceof Container container) dropContents(pos, container);
            }
            old.m_60734_().onRemove(this, pos, old, state);
            if (state.m_60734_().hasBlockEntity() && m_8055_(pos) == state) {
                BlockEntity created = state.m_60734_().newBlockEntity(pos, state);
                if (created != null) {
                    created.setLevel(this);
                    store.blockEntities.put(key, created);
                }
            }
        }
        for (Direction side : Direction.values()) {
            BlockPos next = pos.m_121945_(side);
            BlockState nextState = m_8055_(next);
            if (!nextState.m_60795_() && !nextState.m_60710_(this, next)) m_46961_(next, true);
        }
        return true;
    }

    /** Puts a block entity read from a save into the level. */
    public void setBlockEntity(BlockEntity blockEntity) {
        // The block entity is stored without checking that the block at its position has one, a
        // check the game makes before accepting it.
        blockEntity.setLevel(this);
        store.blockEntities.put(blockEntity.getBlockPos().m_121878_(), blockEntity);
    }

    private void dropContents(BlockPos pos, Container container) {
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (!stack.m_41619_()) popResource(pos, stack.m_41777_());
        }
    }

    /** destroyBlock */
    public boolean m_46961_(BlockPos pos, boolean drop) {
        return m_46953_(pos, drop, null);
    }

    /** destroyBlock: removes the block, dropping its loot as item entities. */
    public boolean m_46953_(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        FluidState fluid = m_6425_(pos);
        if (!fluid.m_76178_() && state.m_60734_() instanceof net.minecraft.world.level.block.LiquidBlock) return false;
        m_46796_(2001, pos, Block.m_49956_(state));
        if (drop && !f_46443_) {
            // Drops come from getDrops with an empty tool, and breaker is ignored, unlike the
            // game, which passes the breaker and its held item to the drops.
            for (ItemStack stack : state.m_60734_().getDrops(state, random, ItemStack.f_41583_)) popResource(pos, stack);
        }
        // The block always becomes air, where the game puts back its fluid's block, so a
        // waterlogged block broken here leaves no water.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** Drops a stack as an item entity in the middle of a block, as broken blocks do. */
    public void popResource(BlockPos pos, ItemStack stack) {
        // No doTileDrops rule is checked here, unlike the game's Block.popResource, so on the
        // server drops appear whatever the rules say.
        if (stack.m_41619_() || f_46443_) return;
        double x = pos.m_123341_() + 0.5D + (random.nextDouble() - 0.5D) * 0.5D;
        double y = pos.m_123342_() + 0.5D + (random.nextDouble() - 0.5D) * 0.5D - 0.125D;
        double z = pos.m_123343_() + 0.5D + (random.nextDouble() - 0.5D) * 0.5D;
        ItemEntity item = new ItemEntity(this, x, y, z, stack);
        item.m_32060_();
        m_7967_(item);
    }

    /** getHeight: the y just above the top block of a column. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        Integer top = store.columnTop.get(LevelStore.columnKey(x, z));
        int y = Math.max(top == null ? LevelStore.SURFACE_Y : top, LevelStore.SURFACE_Y);
        for (; y >= LevelStore.MIN_Y; y--) {
            BlockState state = m_8055_(new BlockPos(x, y, z));
            if (type.isOpaque(state)) return y + 1;
        }
        return LevelStore.MIN_Y;
    }

    /** getMaxLocalRawBrightness: sky light (dimmed at night) or block light, whichever is brighter. */
    public int m_46803_(BlockPos pos) {
        // Block light here falls off by one per block of Manhattan distance, straight through
        // walls. Sky light is full or nothing by the heightmap. The game's light engine instead
        // spreads light around opaque blocks.
        int sky = pos.m_123342_() >= m_6924_(Heightmap.Types.MOTION_BLOCKING, pos.m_123341_(), pos.m_123343_())
                ? 15 - getSkyDarken() : 0;
        int block = 0;
        for (long key : store.lightSources) {
            BlockPos source = BlockPos.m_122022_(key);
            int distance = Math.abs(source.m_123341_() - pos.m_123341_()) + Math.abs(source.m_123342_() - pos.m_123342_())
                    + Math.abs(source.m_123343_() - pos.m_123343_());
            block = Math.max(block, m_8055_(source).lightEmission() - distance);
        }
        return Math.max(sky, Math.max(0, block));
    }

    /** clip: walks the ray block by block and stops at the first shape it enters. */
    public BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.f_82479_ - from.f_82479_;
        double dy = to.f_82480_ - from.f_82480_;
        double dz = to.f_82481_ - from.f_82481_;
        int x = floor(from.f_82479_);
        int y = floor(from.f_82480_);
        int z = floor(from.f_82481_);
        int endX = floor(to.f_82479_);
        int endY = floor(to.f_82480_);
        int endZ = floor(to.f_82481_);
        int stepX = dx > 0 ? 1 : dx < 0 ? -1 : 0;
        int stepY = dy > 0 ? 1 : dy < 0 ? -1 : 0;
        int stepZ = dz > 0 ? 1 : dz < 0 ? -1 : 0;
        double deltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0D / dx);
        double deltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0D / dy);
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0D / dz);
        double maxX = stepX == 0 ? Double.MAX_VALUE : deltaX * (stepX > 0 ? 1.0D - frac(from.f_82479_) : frac(from.f_82479_));
        double maxY = stepY == 0 ? Double.MAX_VALUE : deltaY * (stepY > 0 ? 1.0D - frac(from.f_82480_) : frac(from.f_82480_));
        double maxZ = stepZ == 0 ? Double.MAX_VALUE : deltaZ * (stepZ > 0 ? 1.0D - frac(from.f_82481_) : frac(from.f_82481_));
        for (int guard = 0; guard < 4096; guard++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipBlock(context, pos, from, to);
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (maxX < maxY && maxX < maxZ) {
                if (maxX > 1.0D) break;
                x += stepX;
                maxX += deltaX;
            } else if (maxY < maxZ) {
                if (maxY > 1.0D) break;
                y += stepY;
                maxY += deltaY;
            } else {
                if (maxZ > 1.0D) break;
                z += stepZ;
                maxZ += deltaZ;
            }
        }
        Vec3 dir = to.m_82546_(from);
        return BlockHitResult.m_82426_(to, nearest(-dir.f_82479_, -dir.f_82480_, -dir.f_82481_), BlockPos.m_274446_(to));
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = m_8055_(pos);
        VoxelShape shape;
        // Outline mode uses the collision box here, or a full cube when that is empty, rather than
        // the block's own outline shape as in the game.
        if (context.blockMode() == ClipContext.Block.OUTLINE && !state.m_60795_() && state.m_60819_().m_76178_()) {
            VoxelShape collision = state.m_60812_(this, pos);
            shape = collision.m_83281_() ? VoxelShape.BLOCK : collision;
        } else {
            shape = state.m_60812_(this, pos);
        }
        BlockHitResult best = intersect(shape, pos, from, to);
        FluidState fluid = state.m_60819_();
        // A fluid that stops the ray is hit as a full cube, not at its surface height as in the
        // game.
        boolean fluidStops = context.fluidMode() == ClipContext.Fluid.ANY && !fluid.m_76178_()
                || context.fluidMode() == ClipContext.Fluid.SOURCE_ONLY && fluid.m_76170_();
        if (fluidStops) {
            BlockHitResult fluidHit = intersect(VoxelShape.BLOCK, pos, from, to);
            if (fluidHit != null && (best == null || fluidHit.m_82450_().m_82557_(from) < best.m_82450_().m_82557_(from))) {
                best = fluidHit;
            }
        }
        return best;
    }

    /** Where the segment enters a shape placed at pos, with the face it enters through. */
    private static BlockHitResult intersect(VoxelShape shape, BlockPos pos, Vec3 from, Vec3 to) {
        AABB box = shape.boxAt(pos);
        if (box == null) return null;
        double[] start = {from.f_82479_, from.f_82480_, from.f_82481_};
        double[] delta = {to.f_82479_ - from.f_82479_, to.f_82480_ - from.f_82480_, to.f_82481_ - from.f_82481_};
        double[] min = {box.f_82288_, box.f_82289_, box.f_82290_};
        double[] max = {box.f_82291_, box.f_82292_, box.f_82293_};
        double enter = 0.0D;
        double exit = 1.0D;
        int axis = -1;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(delta[i]) < 1.0E-9D) {
                if (start[i] < min[i] || start[i] > max[i]) return null;
                continue;
            }
            double t1 = (min[i] - start[i]) / delta[i];
            double t2 = (max[i] - start[i]) / delta[i];
            double near = Math.min(t1, t2);
            double far = Math.max(t1, t2);
            if (near > enter) {
                enter = near;
                axis = i;
            }
            exit = Math.min(exit, far);
            if (enter > exit) return null;
        }
        Vec3 at = new Vec3(start[0] + delta[0] * enter, start[1] + delta[1] * enter, start[2] + delta[2] * enter);
        if (axis < 0) {
            Direction face = nearest(-delta[0], -delta[1], -delta[2]);
            return new BlockHitResult(at, face, pos);
        }
        Direction face = switch (axis) {
            case 0 -> delta[0] > 0 ? Direction.WEST : Direction.EAST;
            case 1 -> delta[1] > 0 ? Direction.DOWN : Direction.UP;
            default -> delta[2] > 0 ? Direction.NORTH : Direction.SOUTH;
        };
        return new BlockHitResult(at, face, pos);
    }

    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x);
        double ay = Math.abs(y);
        double az = Math.abs(z);
        if (ax >= ay && ax >= az) return x >= 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return y >= 0 ? Direction.UP : Direction.DOWN;
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    private static int floor(double value) {
        return (int) Math.floor(value);
    }

    private static double frac(double value) {
        return value - Math.floor(value);
    }

    /** noCollision: no solid block shape and no solid entity inside the box. */
    public boolean m_45756_(Entity entity, AABB box) {
        int minX = floor(box.f_82288_);
        int minY = floor(box.f_82289_);
        int minZ = floor(box.f_82290_);
        int maxX = floor(box.f_82291_ - 1.0E-7D);
        int maxY = floor(box.f_82292_ - 1.0E-7D);
        int maxZ = floor(box.f_82293_ - 1.0E-7D);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY - 1; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    AABB shape = m_8055_(pos).m_60812_(this, pos).boxAt(pos);
                    if (shape != null && shape.m_82381_(box)) return false;
                }
            }
        }
        for (Entity other : store.entitiesById.values()) {
            if (other == entity || other.m_213877_() || !other.m_5829_()) continue;
            if (entity != null && (other.m_20202_() == entity || entity.m_20202_() == other)) continue;
            if (other.m_20191_().m_82381_(box)) return false;
        }
        // No world border check is made here, though the game makes one for an entity near the
        // border.
        return true;
    }

    // ---- entities ----

    /** addFreshEntity: posts EntityJoinLevelEvent (cancelable) and adds the entity. */
    public boolean m_7967_(Entity entity) {
        return addEntity(entity, false);
    }

    /** Adds an entity; loadedFromDisk for entities read from the world's save. */
    public boolean addEntity(Entity entity, boolean loadedFromDisk) {
        if (entity == null || entity.m_213877_()) return false;
        if (store.entitiesById.containsKey(entity.m_19879_())) return false;
        if (store.entitiesByUuid.containsKey(entity.m_20148_())) return false;
        if (!f_46443_ && net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.EntityJoinLevelEvent(entity, this, loadedFromDisk))) {
            return false;
        }
        store.entitiesById.put(entity.m_19879_(), entity);
        store.entitiesByUuid.put(entity.m_20148_(), entity);
        return true;
    }

    /** getEntity(int) */
    public Entity m_6815_(int id) {
        Entity entity = store.entitiesById.get(id);
        return entity == null || entity.m_213877_() ? null : entity;
    }

    /** getPlayerByUUID */
    public Player m_46003_(UUID uuid) {
        Entity entity = store.entitiesByUuid.get(uuid);
        return entity instanceof Player player && !player.m_213877_() ? player : null;
    }

    /** Every entity in the level (not yet removed), in the order they were added. */
    public List<Entity> entityList() {
        List<Entity> list = new ArrayList<>(store.entitiesById.size());
        for (Entity entity : store.entitiesById.values()) {
            if (!entity.m_213877_()) list.add(entity);
        }
        return list;
    }

    /** The players in the level. */
    public List<Player> playerList() {
        List<Player> list = new ArrayList<>();
        for (Entity entity : store.entitiesById.values()) {
            if (entity instanceof Player player && !player.m_213877_()) list.add(player);
        }
        return list;
    }

    /** getEntitiesOfClass */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> list = new ArrayList<>();
        for (Entity entity : store.entitiesById.values()) {
            if (entity.m_213877_() || !type.isInstance(entity) || !entity.m_20191_().m_82381_(box)) continue;
            T typed = type.cast(entity);
            if (filter == null || filter.test(typed)) list.add(typed);
        }
        return list;
    }

    /** getEntitiesOfClass */
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        return m_6443_(type, box, entity -> true);
    }

    /** getEntities: every entity but one whose box meets the area and that passes the filter. */
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> list = new ArrayList<>();
        for (Entity entity : store.entitiesById.values()) {
            if (entity == except || entity.m_213877_() || !entity.m_20191_().m_82381_(box)) continue;
            if (filter == null || filter.test(entity)) list.add(entity);
        }
        return list;
    }

    // ---- effects: nothing is played or drawn, the level only notes them ----

    /** playSound at a block */
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, sound, source, volume, pitch);
    }

    /** playSound at a point */
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                        float volume, float pitch) {
        standin.Sounds.check(HostRegistry.SOUND_EVENTS.m_7981_(sound));
        store.recordEffect(String.format(java.util.Locale.ROOT, "sound %s %s at %.1f %.1f %.1f",
                HostRegistry.SOUND_EVENTS.m_7981_(sound), source, x, y, z));
    }

    /** levelEvent (2001 = block broken) */
    public void m_46796_(int type, BlockPos pos, int data) {
        // data is not kept in the record.
        store.recordEffect("event " + type + " at " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_());
    }

    /** destroyBlockProgress: cracks are not drawn, so nothing is kept. */
    public void m_6801_(int breakerId, BlockPos pos, int stage) {
    }

    /** blockEvent (chest lids and the like; nothing to show) */
    public void m_7696_(BlockPos pos, Block block, int type, int data) {
        // The block's event handler is never run here, so block entities do not react to the event
        // as they do in the game.
        store.recordEffect("block event " + type + "/" + data + " at " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_());
    }

    /** The last sounds, particles and level events, newest last. */
    public List<String> effects() {
        return store.effects;
    }
}
