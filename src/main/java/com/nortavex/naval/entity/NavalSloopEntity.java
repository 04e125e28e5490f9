/*
 * A boat subtype that holds up to eight riders and tracks four cannon hardpoints in one synced
 * integer, whose low four bits each mark an installed hardpoint. Using a cannon kit on it sets the
 * lowest free bit, and the renderer reads the bits back one hardpoint at a time. The mask is
 * written to saved data and read back with only those four bits kept. On each tick where the
 * level's f_46443_ flag is clear and the sloop is not waterborne, its horizontal speed is cut
 * sharply.
 */
package com.nortavex.naval.entity;

import com.mojang.logging.LogUtils;
import com.nortavex.naval.NavalRegistry;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;

public class NavalSloopEntity extends Boat {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final int PASSENGER_CAPACITY = 8;
    public static final int CANNON_HARDPOINTS = 4;
    /**
     * Bit i (0 to 3) is set when hardpoint i has a cannon. It is registered with value 0 in
     * m_8097_, which has to run before any read.
     */
    private static final EntityDataAccessor<Integer> CANNON_MASK = SynchedEntityData.m_135353_(NavalSloopEntity.class, EntityDataSerializers.f_135028_);

    public NavalSloopEntity(EntityType<? extends Boat> entityType, Level level) {
        super(entityType, level);
        this.m_28464_(Boat.Type.OAK);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(CANNON_MASK, 0);
    }

    @Override
    protected boolean m_7310_(Entity passenger) {
        // Accepts a new passenger only while fewer than 8 are aboard, so the eighth is the last
        // one taken.
        return this.m_20197_().size() < PASSENGER_CAPACITY;
    }

    @Override
    public double m_6048_() {
        return 0.55D;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Out of water the hull drags heavily on the ground
        if (!this.m_9236_().f_46443_ && !this.isWaterborne()) {
            // Both horizontal components are multiplied by 0.18 each tick while vertical speed is
            // kept, so 0.5 drops to 0.09 after one tick and to about 0.016 after two.
            this.m_20334_(this.m_20184_().f_82479_ * 0.18D, this.m_20184_().f_82480_, this.m_20184_().f_82481_ * 0.18D);
        }
    }

    public boolean isWaterborne() {
        // True if m_20069_ is true, or if the fluid at the entity's block position or at its
        // m_7495_ neighbour carries the f_13131_ tag.
        return this.m_20069_()
                || this.m_9236_().m_6425_(this.m_20183_()).m_205070_(FluidTags.f_13131_)
                || this.m_9236_().m_6425_(this.m_20183_().m_7495_()).m_205070_(FluidTags.f_13131_);
    }

    public int passengerCapacity() {
        return PASSENGER_CAPACITY;
    }

    public int installedCannonCount() {
        // Masks down to the four hardpoint bits before counting, so 0b1011 gives 3.
        return Integer.bitCount(this.f_19804_.m_135370_(CANNON_MASK) & 0b1111);
    }

    public boolean isCannonInstalled(int hardpoint) {
        // Out-of-range indexes return false instead of testing bits beyond the four hardpoints.
        if (hardpoint < 0 || hardpoint >= CANNON_HARDPOINTS) {
            return false;
        }
        return (this.f_19804_.m_135370_(CANNON_MASK) & (1 << hardpoint)) != 0;
    }

    public boolean installNextCannon() {
        int mask = this.f_19804_.m_135370_(CANNON_MASK);
        // Fills the lowest empty hardpoint first: mask 0b0101 becomes 0b0111, installing hardpoint
        // 1. Once all four bits are set it returns false and changes nothing.
        for (int i = 0; i < CANNON_HARDPOINTS; i++) {
            int bit = 1 << i;
            if ((mask & bit) == 0) {
                this.f_19804_.m_135381_(CANNON_MASK, mask | bit);
                LOGGER.debug("[Naval][CANNON-INSTALL] ship={} hardpoint={} installed={}/{}", this.m_20148_(), i, installedCannonCount(), CANNON_HARDPOINTS);
                return true;
            }
        }
        return false;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        ItemStack held = player.m_21120_(hand);
        // A held cannon kit is always handled here and never passed to the parent, even when every
        // hardpoint is full. Only the branch where f_46443_ is clear changes the mask and the
        // stack.
        if (held.m_150930_(NavalRegistry.NAVAL_CANNON_KIT.get())) {
            if (!this.m_9236_().f_46443_) {
                if (installNextCannon()) {
                    // One kit is used per successful install unless the player's m_150110_
                    // f_35937_ flag is set; a failed install keeps the kit.
                    if (!player.m_150110_().f_35937_) {
                        held.m_41774_(1);
                    }
                    player.m_5661_(Component.m_237113_("Cannon installed: " + installedCannonCount() + "/" + CANNON_HARDPOINTS), true);
                } else {
                    player.m_5661_(Component.m_237113_("All " + CANNON_HARDPOINTS + " Sloop cannon hardpoints are occupied."), true);
                }
            }
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }
        return super.m_6096_(player, hand);
    }

    @Override
    protected void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);
        // The whole synced mask is stored unmasked, with the version key written next to it.
        compound.m_128405_("VFHNavalCannons", this.f_19804_.m_135370_(CANNON_MASK));
        compound.m_128405_("VFHNavalVersion", 1);
    }

    @Override
    protected void m_7378_(CompoundTag compound) {
        super.m_7378_(compound);
        // Only the low four bits are restored, so a stored 0x1F loads as 0b1111.
        this.f_19804_.m_135381_(CANNON_MASK, compound.m_128451_("VFHNavalCannons") & 0b1111);
    }
}
