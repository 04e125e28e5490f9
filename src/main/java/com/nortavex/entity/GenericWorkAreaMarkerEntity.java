/*
 * A marker entity that stands for one saved work area. It holds an owner UUID plus a synced area
 * id and type ordinal. At a fixed interval it looks up the owner's area in WorkAreaSavedData and
 * removes itself when that record is gone, changed or of an unsupported type. A qualifying owner
 * interaction opens the generic manager through WorkAreaService. Owner, id and type round-trip
 * through the tag keys "Owner", "AreaId" and "AreaType".
 */
package com.nortavex.entity;

import com.nortavex.registry.ModEntities;
import com.nortavex.workarea.WorkAreaSavedData;
import com.nortavex.workarea.WorkAreaService;
import com.nortavex.workarea.WorkAreaType;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkHooks;

public class GenericWorkAreaMarkerEntity extends Entity {
    /**
     * Both values live in f_19804_ rather than in plain fields, registered against this class;
     * AREA_TYPE holds a WorkAreaType ordinal, not the enum itself.
     */
    private static final EntityDataAccessor<Integer> AREA_ID = SynchedEntityData.m_135353_(GenericWorkAreaMarkerEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> AREA_TYPE = SynchedEntityData.m_135353_(GenericWorkAreaMarkerEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Kept as a plain field outside f_19804_; while null, matches returns false and both the
     * periodic check and the manager opening are skipped.
     */
    private UUID ownerUuid;

    public GenericWorkAreaMarkerEntity(EntityType<? extends GenericWorkAreaMarkerEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * The type is stored by ordinal, so reordering WorkAreaType changes which type an existing or
     * saved marker decodes to.
     */
    public GenericWorkAreaMarkerEntity(Level level, UUID ownerUuid, int areaId, WorkAreaType areaType) {
        this(ModEntities.GENERIC_WORK_AREA_MARKER.get(), level);
        this.ownerUuid = ownerUuid;
        this.f_19804_.m_135381_(AREA_ID, areaId);
        this.f_19804_.m_135381_(AREA_TYPE, areaType.ordinal());
    }

    @Override
    protected void m_8097_() {
        // Starting values are id 0 and STORAGE until the constructor or a tag overwrites them.
        this.f_19804_.m_135372_(AREA_ID, 0);
        this.f_19804_.m_135372_(AREA_TYPE, WorkAreaType.STORAGE.ordinal());
    }

    public int getAreaId() {
        return this.f_19804_.m_135370_(AREA_ID);
    }

    public int getAreaTypeOrdinal() {
        return this.f_19804_.m_135370_(AREA_TYPE);
    }

    public WorkAreaType getAreaType() {
        // Decoding goes through WorkAreaType.byOrdinal, which decides what an out-of-range stored
        // ordinal becomes.
        return WorkAreaType.byOrdinal(getAreaTypeOrdinal());
    }

    /**
     * An unset owner never matches; both owner and id must agree.
     */
    public boolean matches(UUID owner, int areaId) {
        return ownerUuid != null && ownerUuid.equals(owner) && getAreaId() == areaId;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        m_20334_(0.0D, 0.0D, 0.0D);
        // The lookup only runs when f_46443_ is false, on every f_19797_ that is a multiple of
        // 100, with an owner set and m_20194_() non-null.
        if (!m_9236_().f_46443_ && f_19797_ % 100 == 0 && ownerUuid != null && m_20194_() != null) {
            WorkAreaSavedData.WorkArea area = WorkAreaSavedData.get(m_20194_()).findArea(ownerUuid, getAreaId());
            // The level key is turned into a string so it can be compared with the dimension
            // string kept on the saved area.
            String dimension = m_9236_().m_46472_().m_135782_().toString();
            // Example: a marker and a record that are both LUMBER pass the type and dimension
            // tests but are still removed, because LUMBER is not one of the five accepted types.
            if (area == null || area.type() != getAreaType() || !area.dimension().equals(dimension)
                    || (area.type() != WorkAreaType.STORAGE
                    && area.type() != WorkAreaType.KITCHEN
                    && area.type() != WorkAreaType.HOME
                    && area.type() != WorkAreaType.MINING
                    && area.type() != WorkAreaType.UPKEEP)) {
                m_146870_();
            }
        }
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        // Only MAIN_HAND with player.m_6144_() true is handled; every other interaction returns
        // PASS.
        if (hand == InteractionHand.MAIN_HAND && player.m_6144_()) {
            // Non-owners still get the result below, but nothing opens for them.
            if (!m_9236_().f_46443_ && player instanceof ServerPlayer serverPlayer
                    && ownerUuid != null && ownerUuid.equals(serverPlayer.m_20148_())) {
                WorkAreaService.openGenericWorkAreaManager(serverPlayer, getAreaId());
            }
            return InteractionResult.m_19078_(m_9236_().f_46443_);
        }
        return InteractionResult.PASS;
    }

    @Override
    public boolean m_6087_() {
        return true;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    public boolean m_20147_() {
        return true;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // "Owner" is optional; when it is absent, ownerUuid keeps its current value.
        if (tag.m_128403_("Owner")) {
            ownerUuid = tag.m_128342_("Owner");
        }
        this.f_19804_.m_135381_(AREA_ID, tag.m_128451_("AreaId"));
        this.f_19804_.m_135381_(AREA_TYPE, tag.m_128451_("AreaType"));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Owner is written only when set, mirroring the optional read above.
        if (ownerUuid != null) {
            tag.m_128362_("Owner", ownerUuid);
        }
        tag.m_128405_("AreaId", getAreaId());
        tag.m_128405_("AreaType", getAreaTypeOrdinal());
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
