/*
 * A marker entity for a lumber work area, tied to one owner and one synced area id. At a fixed
 * interval it looks up the owner's area in WorkAreaSavedData and removes itself unless the record
 * exists, is LUMBER and is in the marker's dimension. A qualifying owner interaction opens the
 * lumber manager, and owner and id persist under "Owner" and "AreaId".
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

public class LumberAreaMarkerEntity extends Entity {
    /**
     * Only the id is synced here; the type is fixed as LUMBER instead of being stored.
     */
    private static final EntityDataAccessor<Integer> AREA_ID = SynchedEntityData.m_135353_(LumberAreaMarkerEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Not synced through f_19804_; null until set by the three-argument constructor or read from a
     * tag.
     */
    private UUID ownerUuid;

    public LumberAreaMarkerEntity(EntityType<? extends LumberAreaMarkerEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    public LumberAreaMarkerEntity(Level level, UUID ownerUuid, int areaId) {
        this(ModEntities.LUMBER_AREA_MARKER.get(), level);
        this.ownerUuid = ownerUuid;
        this.f_19804_.m_135381_(AREA_ID, areaId);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(AREA_ID, 0);
    }

    public int getAreaId() {
        return this.f_19804_.m_135370_(AREA_ID);
    }

    /**
     * May return null for a marker built with the two-argument constructor that has not yet read
     * an "Owner" tag.
     */
    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public boolean matches(UUID owner, int areaId) {
        return ownerUuid != null && ownerUuid.equals(owner) && getAreaId() == areaId;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        m_20334_(0.0D, 0.0D, 0.0D);
        // The check runs every 100 counts of f_19797_, only when f_46443_ is false, the owner is
        // set and m_20194_() is non-null.
        if (!m_9236_().f_46443_ && f_19797_ % 100 == 0 && ownerUuid != null && m_20194_() != null) {
            WorkAreaSavedData.WorkArea area = WorkAreaSavedData.get(m_20194_()).findArea(ownerUuid, getAreaId());
            String dimension = m_9236_().m_46472_().m_135782_().toString();
            // Example: a record of type STORAGE with this id, or a LUMBER record whose dimension
            // string differs from the marker's level key, both lead to removal.
            if (area == null || area.type() != WorkAreaType.LUMBER || !area.dimension().equals(dimension)) {
                m_146870_();
            }
        }
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (hand == InteractionHand.MAIN_HAND && player.m_6144_()) {
            // Only the owner triggers openLumberAreaManager, and only when f_46443_ is false.
            if (!m_9236_().f_46443_ && player instanceof ServerPlayer serverPlayer
                    && ownerUuid != null && ownerUuid.equals(serverPlayer.m_20148_())) {
                WorkAreaService.openLumberAreaManager(serverPlayer, getAreaId());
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
        // A missing "Owner" key leaves ownerUuid unchanged, so the periodic check stays off for
        // that marker.
        if (tag.m_128403_("Owner")) {
            ownerUuid = tag.m_128342_("Owner");
        }
        this.f_19804_.m_135381_(AREA_ID, tag.m_128451_("AreaId"));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Omitting a null owner keeps the saved tag consistent with the optional read.
        if (ownerUuid != null) {
            tag.m_128362_("Owner", ownerUuid);
        }
        tag.m_128405_("AreaId", getAreaId());
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
