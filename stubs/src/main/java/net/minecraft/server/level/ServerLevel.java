// Stand-in for Minecraft 1.20.1: net.minecraft.server.level.ServerLevel, only what the mod calls.
package net.minecraft.server.level;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import standin.EntityHost;
import standin.LevelStore;

/** The server's overworld: ticks time, blocks, block entities and entities; saves them to the world folder. */
public class ServerLevel extends Level {
    /** Saved with a riding entity: the UUID of what it rides, to mount it again on load. */
    private static final String VEHICLE_KEY = "standin:Vehicle";
    private final MinecraftServer server;
    private final File worldFolder;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource;
    private final PoiManager poiManager;

    public ServerLevel(MinecraftServer server, File worldFolder) {
        super(new LevelStore(), false, Level.OVERWORLD);
        this.server = server;
        this.worldFolder = worldFolder;
        this.dataStorage = new DimensionDataStorage(new File(worldFolder, "data"));
        this.chunkSource = new ServerChunkCache(this);
        this.poiManager = new PoiManager(this);
    }

    /** getServer */
    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    /** Sets the time of day (tests and commands). */
    public void setDayTime(long dayTime) {
        store.dayTime = dayTime;
    }

    /** getDataStorage */
    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    /** getChunkSource */
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    /** getPoiManager */
    public PoiManager m_8904_() {
        return poiManager;
    }

    /** areEntitiesLoaded: every chunk is loaded in the flat world. */
    public boolean m_143319_(long chunkPos) {
        return true;
    }

    /** getEntity(UUID) */
    public Entity m_8791_(UUID uuid) {
        Entity entity = store.entitiesByUuid.get(uuid);
        return entity == null || entity.m_213877_() ? null : entity;
    }

    /** getAllEntities: a snapshot, safe to change the level while walking it. */
    public Iterable<Entity> m_8583_() {
        return entityList();
    }

    /** The players in this level. */
    public List<ServerPlayer> players() {
        List<ServerPlayer> list = new ArrayList<>();
        for (Player player : playerList()) {
            if (player instanceof ServerPlayer serverPlayer) list.add(serverPlayer);
        }
        return list;
    }

    /** sendParticles: nothing is drawn; returns how many players would have been sent them. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                   double dx, double dy, double dz, double speed) {
        store.recordEffect(String.format(java.util.Locale.ROOT, "particles %s x%d at %.1f %.1f %.1f", particle, count, x, y, z));
        return players().size();
    }

    /** A player joins this level (posts EntityJoinLevelEvent like any entity). */
    public boolean addNewPlayer(ServerPlayer player) {
        return addEntity(player, false);
    }

    /** A player leaves this level at once (logout). */
    public void removePlayer(ServerPlayer player) {
        if (store.entitiesById.remove(player.m_19879_()) != null) {
            store.entitiesByUuid.remove(player.m_20148_());
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(player, this));
        }
    }

    // ---- ticking ----

    /**
     * One game tick: LevelTickEvent START, time, random block ticks, each entity's tick (players
     * are ticked by the server), block entities, removal of removed entities, LevelTickEvent END.
     */
    public void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, this));
        store.gameTime++;
        if (store.gameRules.getBoolean(net.minecraft.world.level.GameRules.RULE_DAYLIGHT)) store.dayTime++;
        tickBlocks();
        // Only chunks in ticking range (near a player, or kept by a ticking chunk ticket) tick.
        DistanceManager ticking = chunkSource.f_8325_.m_143145_();
        for (Entity entity : entityList()) {
            if (entity instanceof Player || entity.m_213877_() || ridesTickedVehicle(entity)) continue;
            if (!ticking.m_183913_(new ChunkPos(entity.m_20183_()).m_45588_())) continue;
            tickEntity(entity);
        }
        for (BlockEntity blockEntity : new ArrayList<>(store.blockEntities.values())) {
            if (!blockEntity.isRemoved() && ticking.m_183916_(new ChunkPos(blockEntity.getBlockPos()).m_45588_())) blockEntity.tick();
        }
        removeRemovedEntities();
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, this));
    }

    /** Whether the entity rides a vehicle in this level that ticks it (players do not tick their passengers). */
    private boolean ridesTickedVehicle(Entity entity) {
        Entity vehicle = entity.m_20202_();
        return vehicle != null && !vehicle.m_213877_() && !(vehicle instanceof Player)
                && store.entitiesById.get(vehicle.m_19879_()) == vehicle;
    }

    /** Ticks an entity, then its passengers after it. */
    private void tickEntity(Entity entity) {
        entity.m_8119_();
        for (Entity passenger : new ArrayList<>(entity.m_20197_())) {
            if (passenger.m_213877_() || passenger.m_20202_() != entity || passenger instanceof Player) continue;
            tickEntity(passenger);
        }
    }

    /** Random ticks: each growing block gets one about every 1365 ticks, as three per 16x16x16 section. */
    private void tickBlocks() {
        if (store.randomTicking.isEmpty()) return;
        for (Long key : new ArrayList<>(store.randomTicking)) {
            if (random.nextInt(4096) >= 3) continue;
            BlockPos pos = BlockPos.m_122022_(key);
            BlockState state = m_8055_(pos);
            if (state.m_60734_().isRandomlyTicking(state)) state.m_60734_().randomTick(state, this, pos, random);
        }
    }

    /** Entities removed during the tick leave the level now, with EntityLeaveLevelEvent. */
    public void removeRemovedEntities() {
        Iterator<Map.Entry<Integer, Entity>> it = store.entitiesById.entrySet().iterator();
        List<Entity> left = new ArrayList<>();
        while (it.hasNext()) {
            Entity entity = it.next().getValue();
            if (!entity.m_213877_()) continue;
            it.remove();
            if (store.entitiesByUuid.get(entity.m_20148_()) == entity) store.entitiesByUuid.remove(entity.m_20148_());
            left.add(entity);
        }
        for (Entity entity : left) MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    // ---- saving ----

    /** Writes level.dat (time, changed blocks, block entities), entities.dat and the SavedData. */
    public void save() {
        CompoundTag level = new CompoundTag();
        level.m_128356_("GameTime", store.gameTime);
        level.m_128356_("DayTime", store.dayTime);
        level.m_128365_("GameRules", store.gameRules.save());
        ListTag blocks = new ListTag();
        for (Map.Entry<Long, BlockState> entry : store.changedBlocks.entrySet()) {
            CompoundTag block = new CompoundTag();
            block.m_128356_("Pos", entry.getKey());
            block.m_128365_("State", entry.getValue().save());
            blocks.add(block);
        }
        level.m_128365_("Blocks", blocks);
        ListTag blockEntities = new ListTag();
        for (BlockEntity blockEntity : store.blockEntities.values()) blockEntities.add(blockEntity.saveWithPosition());
        level.m_128365_("BlockEntities", blockEntities);
        CompoundTag entities = new CompoundTag();
        ListTag list = new ListTag();
        for (Entity entity : entityList()) {
            if (entity instanceof Player) continue;
            CompoundTag tag = EntityHost.save(entity);
            if (tag == null) continue;
            Entity vehicle = entity.m_20202_();
            if (vehicle != null && !(vehicle instanceof Player)) tag.m_128362_(VEHICLE_KEY, vehicle.m_20148_());
            list.add(tag);
        }
        entities.m_128365_("Entities", list);
        try {
            worldFolder.mkdirs();
            NbtIo.writeCompressed(level, new File(worldFolder, "level.dat"));
            NbtIo.writeCompressed(entities, new File(worldFolder, "entities.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException("Saving the world folder " + worldFolder + " failed", e);
        }
        dataStorage.save();
    }

    /** Reads what save() wrote, if the world folder has it; entities join with loadedFromDisk. */
    public void load() {
        File levelFile = new File(worldFolder, "level.dat");
        File entitiesFile = new File(worldFolder, "entities.dat");
        try {
            if (levelFile.exists()) {
                CompoundTag level = NbtIo.readCompressed(levelFile);
                store.gameTime = level.m_128454_("GameTime");
                store.dayTime = level.m_128454_("DayTime");
                store.gameRules.load(level.m_128469_("GameRules"));
                ListTag blocks = level.m_128437_("Blocks", 10);
                for (int i = 0; i < blocks.size(); i++) {
                    CompoundTag block = blocks.m_128728_(i);
                    store.putBlockState(BlockPos.m_122022_(block.m_128454_("Pos")), BlockState.load(block.m_128469_("State")));
                }
                ListTag blockEntities = level.m_128437_("BlockEntities", 10);
                for (int i = 0; i < blockEntities.size(); i++) {
                    CompoundTag tag = blockEntities.m_128728_(i);
                    BlockPos pos = new BlockPos(tag.m_128451_("x"), tag.m_128451_("y"), tag.m_128451_("z"));
                    BlockEntity blockEntity = BlockEntity.loadStatic(m_8055_(pos), tag);
                    if (blockEntity != null) setBlockEntity(blockEntity);
                }
            }
            if (entitiesFile.exists()) {
                ListTag list = NbtIo.readCompressed(entitiesFile).m_128437_("Entities", 10);
                Map<Entity, UUID> riders = new java.util.LinkedHashMap<>();
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag tag = list.m_128728_(i);
                    Entity entity = EntityHost.load(tag, this).orElse(null);
                    if (entity == null || !addEntity(entity, true)) continue;
                    if (tag.m_128403_(VEHICLE_KEY)) riders.put(entity, tag.m_128342_(VEHICLE_KEY));
                }
                riders.forEach((rider, vehicleId) -> {
                    Entity vehicle = m_8791_(vehicleId);
                    if (vehicle != null) rider.m_7998_(vehicle, true);
                });
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Loading the world folder " + worldFolder + " failed", e);
        }
    }
}
