/*
 * A stationary marker entity bound to one ANIMAL_PEN work area, identified by its owner's UUID and
 * an integer area id. The area id lives in the entity's synched data under AREA_ID, while the
 * owner is a plain field set by the three-argument constructor or read back from the saved tag. On
 * the server side, every 100th value of f_19797_, the marker looks its area up in
 * WorkAreaSavedData and removes itself if the area no longer fits. A main-hand use with m_6144_
 * true opens the animal pen manager, but only for the owner.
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

public class AnimalPenMarkerEntity extends Entity {
    /**
     * Registered with the integer serializer and defined as 0 in m_8097_, so a marker built only
     * through the type-level constructor reports area 0 until an id is set or loaded.
     */
    private static final EntityDataAccessor<Integer> AREA_ID =
            SynchedEntityData.m_135353_(AnimalPenMarkerEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Stays null unless set by the three-argument constructor or loaded from an "Owner" tag. A
     * null owner makes matches false, skips the periodic area check and keeps the manager from
     * opening.
     */
    private UUID ownerUuid;

    public AnimalPenMarkerEntity(EntityType<? extends AnimalPenMarkerEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Delegates to the type-level constructor first, so these settings apply too, then stores the
     * area id in synched data where getAreaId reads it.
     */
    public AnimalPenMarkerEntity(Level level, UUID ownerUuid, int areaId) {
        this(ModEntities.ANIMAL_PEN_MARKER.get(), level);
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

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    /**
     * For example, a marker owned by U with area 4 matches (U, 4) but not (U, 5), and never
     * matches anything while its owner is null.
     */
    public boolean matches(UUID owner, int areaId) {
        return this.ownerUuid != null && this.ownerUuid.equals(owner) && getAreaId() == areaId;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.m_20334_(0.0D, 0.0D, 0.0D);

        // The check needs the server side (f_46443_ false), a counter value divisible by 100, an
        // owner and a server, so a stale marker can stay for up to 99 counter steps.
        if (!this.m_9236_().f_46443_ && this.f_19797_ % 100 == 0 && this.ownerUuid != null && this.m_20194_() != null) {
            WorkAreaSavedData.WorkArea area = WorkAreaSavedData.get(this.m_20194_())
                    .findArea(this.ownerUuid, getAreaId());
            // The dimension is the string form of the level key's location, so it must equal the
            // form stored in the area record for the marker to survive.
            String dimension = this.m_9236_().m_46472_().m_135782_().toString();
            // The marker removes itself if there is no area for this owner and id, if the area is
            // of another type, or if the area belongs to another dimension.
            if (area == null || area.type() != WorkAreaType.ANIMAL_PEN || !area.dimension().equals(dimension)) {
                this.m_146870_();
            }
        }
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (hand == InteractionHand.MAIN_HAND && player.m_6144_()) {
            // Players who are not the owner still get the non-PASS result below, so their
            // sneak-use is consumed but does nothing.
            if (!this.m_9236_().f_46443_ && player instanceof ServerPlayer serverPlayer
                    && this.ownerUuid != null && this.ownerUuid.equals(serverPlayer.m_20148_())) {
                WorkAreaService.openAnimalPenManager(serverPlayer, getAreaId());
            }
            // The level's f_46443_ flag selects the result, so the client and the server each
            // return the value for their own side.
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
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
        // Owner is read only when present, so a tag without it leaves the UUID null for a new
        // entity, while AreaId is read in every case.
        if (tag.m_128403_("Owner")) {
            this.ownerUuid = tag.m_128342_("Owner");
        }
        this.f_19804_.m_135381_(AREA_ID, tag.m_128451_("AreaId"));
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        if (this.ownerUuid != null) {
            tag.m_128362_("Owner", this.ownerUuid);
        }
        tag.m_128405_("AreaId", getAreaId());
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Forge's NetworkHooks builds the spawn packet that this custom entity type needs.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
