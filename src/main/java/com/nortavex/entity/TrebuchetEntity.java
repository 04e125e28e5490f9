/*
 * A siege weapon that hurls either a special ball item or a block turned into a ball, loaded from
 * the gunner's inventory or from an engineer recruit's storage. Players pick a payload with a
 * synced cursor that indexes a list of distinct usable item types. Firing is two-step for both
 * gunners: a create method picks a slot, stores it in a pending field and returns a one-item copy.
 * The matching fired callback then removes one item from that stored slot, so it must run after
 * its create call.
 */
package com.nortavex.entity;

import com.nortavex.entity.projectile.SiegeProjectileEntity;
import com.nortavex.registry.ModItems;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class TrebuchetEntity extends SiegeWeaponEntity {
    /**
     * Index into the list built by getAvailablePayloadSlots, not an inventory slot, so when the
     * inventory changes the same value can select a different item.
     */
    private static final EntityDataAccessor<Integer> SELECTED_PAYLOAD_CURSOR = SynchedEntityData.m_135353_(TrebuchetEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Inventory slot chosen by createProjectile and consumed by onProjectileFired; -1 means none
     * pending.
     */
    private int pendingPayloadSlot = -1;
    /**
     * Storage slot chosen by createEngineerProjectile and consumed by onEngineerProjectileFired;
     * -1 means none pending.
     */
    private int pendingEngineerPayloadSlot = -1;

    public TrebuchetEntity(EntityType<? extends TrebuchetEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // The cursor starts at 0, the first available payload type.
        this.f_19804_.m_135372_(SELECTED_PAYLOAD_CURSOR, 0);
    }

    @Override
    protected float getMaxSiegeHealth() {
        return 60.0F;
    }

    @Override
    protected double getDriveSpeed() {
        return 0.055D;
    }

    @Override
    protected float getDriveTurnSpeed() {
        return 1.35F;
    }

    @Override
    protected float getAimTurnSpeed() {
        return 4.5F;
    }

    @Override
    protected double getSeatHeight() {
        return 0.08D;
    }

    @Override
    protected double getSeatBackOffset() {
        return 1.62D;
    }

    @Override
    protected double getSeatSideOffset() {
        return 0.0D;
    }

    @Override
    protected double getMuzzleHeight() {
        return 3.55D;
    }

    @Override
    protected double getMuzzleForwardOffset() {
        return 1.95D;
    }

    @Override
    protected float getProjectileSpeed() {
        return 1.75F;
    }

    @Override
    protected float getProjectileInaccuracy() {
        return 0.55F;
    }

    @Override
    protected int getFireCooldownTicks() {
        return 55;
    }

    /**
     * Minimum, maximum and fixed pitch are all -45, so aim pitch never varies and distance comes
     * only from the range control.
     */
    @Override
    protected float getMinimumAimPitch() {
        return -45.0F;
    }

    @Override
    protected float getMaximumAimPitch() {
        return -45.0F;
    }

    @Override
    protected float getFixedLaunchPitch() {
        return -45.0F;
    }

    @Override
    protected boolean usesVariableRangeControl() {
        return true;
    }

    @Override
    protected boolean usesSeparateRangeControl() {
        return true;
    }

    @Override
    protected boolean variableRangeAffectsProjectileSpeed() {
        return true;
    }

    @Override
    protected float getRangeMultiplierFromControl(float rangeControl) {
        return Mth.m_14179_(Mth.m_14036_(rangeControl, 0.0F, 1.0F), 0.62F, 1.48F);
    }

    @Override
    protected float getVariableRangeMultiplier(float rawRangeControl) {
        float normalizedPitch = (45.0F - Mth.m_14036_(rawRangeControl, -80.0F, 45.0F)) / (45.0F + 80.0F);
        return Mth.m_14179_(Mth.m_14036_(normalizedPitch, 0.0F, 1.0F), 0.62F, 1.48F);
    }

    @Override
    protected double getEngineerMinimumAttackRange() {
        return 30.0D;
    }

    @Override
    protected float getBaseProjectileRange() {
        return 135.0F;
    }

    @Override
    protected SiegeProjectileEntity.Kind getProjectileKind() {
        return SiegeProjectileEntity.Kind.TREBUCHET;
    }

    @Override
    protected String getSiegeWeaponName() {
        return "Catapult";
    }

    /**
     * Advances the cursor by one and wraps it; with three payload types and cursor 2, (2 + 1) % 3
     * gives 0. With no usable payload the cursor is reset to 0 and the player is told in red.
     */
    public void cyclePayload(ServerPlayer player) {
        List<Integer> availableSlots = this.getAvailablePayloadSlots(player);
        if (availableSlots.isEmpty()) {
            this.f_19804_.m_135381_(SELECTED_PAYLOAD_CURSOR, 0);
            player.m_5661_(Component.m_237113_("Catapult has no usable projectile in your inventory.").m_130940_(ChatFormatting.RED), true);
            return;
        }

        int nextCursor = (this.normalizedPayloadCursor(availableSlots.size()) + 1) % availableSlots.size();
        this.f_19804_.m_135381_(SELECTED_PAYLOAD_CURSOR, nextCursor);
        player.m_5661_(Component.m_237113_("Catapult projectile: ")
            .m_7220_(this.getSelectedPayloadDisplayName(player).m_6881_().m_130940_(ChatFormatting.BOLD))
            .m_130940_(ChatFormatting.GOLD), true);
    }

    /**
     * Reads the cursor fresh each call against the current inventory, so the result tracks
     * inventory changes between calls.
     */
    public ItemStack getSelectedPayloadForPlayer(Player player) {
        List<Integer> availableSlots = this.getAvailablePayloadSlots(player);
        if (availableSlots.isEmpty()) {
            return ItemStack.f_41583_;
        }

        int slot = availableSlots.get(this.normalizedPayloadCursor(availableSlots.size()));
        return player.m_150109_().m_8020_(slot);
    }

    /**
     * Special ball items show their own name, while block ammo gets " Ball" appended, for example
     * "Stone" becomes "Stone Ball".
     */
    public Component getSelectedPayloadDisplayName(Player player) {
        ItemStack payload = this.getSelectedPayloadForPlayer(player);
        if (payload.m_41619_()) {
            return Component.m_237113_("No Ammo");
        }

        if (payload.m_150930_(ModItems.CATAPULT_TNT_BALL.get()) || payload.m_150930_(ModItems.CATAPULT_INCENDIARY_BALL.get())) {
            return payload.m_41786_();
        }

        return Component.m_237113_(payload.m_41786_().getString() + " Ball");
    }

    @Override
    protected SiegeProjectileEntity createProjectile(ServerPlayer player) {
        // Cleared first so a failed attempt leaves no stale slot for onProjectileFired to consume
        // from.
        this.pendingPayloadSlot = -1;
        List<Integer> availableSlots = this.getAvailablePayloadSlots(player);
        if (availableSlots.isEmpty()) {
            player.m_5661_(Component.m_237113_("Catapult requires a usable projectile in your inventory.").m_130940_(ChatFormatting.RED), true);
            return null;
        }

        int cursor = this.normalizedPayloadCursor(availableSlots.size());
        // Writes the normalized cursor back so the synced value stays within the current list.
        this.f_19804_.m_135381_(SELECTED_PAYLOAD_CURSOR, cursor);
        this.pendingPayloadSlot = availableSlots.get(cursor);
        ItemStack payload = player.m_150109_().m_8020_(this.pendingPayloadSlot);
        if (payload.m_150930_(ModItems.CATAPULT_TNT_BALL.get())) {
            // The projectile gets a one-item copy; the real stack is reduced only in
            // onProjectileFired.
            return new SiegeProjectileEntity(this.m_9236_(), player, SiegeProjectileEntity.Kind.TNT_BALL, one(payload));
        }
        if (payload.m_150930_(ModItems.CATAPULT_INCENDIARY_BALL.get())) {
            return new SiegeProjectileEntity(this.m_9236_(), player, SiegeProjectileEntity.Kind.INCENDIARY, one(payload));
        }
        return new SiegeProjectileEntity(this.m_9236_(), player, SiegeProjectileEntity.Kind.BLOCK_BALL, one(payload));
    }

    @Override
    protected void onProjectileFired(ServerPlayer player, SiegeProjectileEntity projectile) {
        // Consumption is skipped when the checked ability flag is set, and the slot is
        // bounds-checked against the current inventory size.
        if (!player.m_150110_().f_35937_ && this.pendingPayloadSlot >= 0 && this.pendingPayloadSlot < player.m_150109_().m_6643_()) {
            ItemStack payload = player.m_150109_().m_8020_(this.pendingPayloadSlot);
            // The stack may have been emptied since selection, so shrinking is done only on a
            // non-empty stack.
            if (!payload.m_41619_()) {
                payload.m_41774_(1);
            }
        }
        this.pendingPayloadSlot = -1;
        List<Integer> availableSlots = this.getAvailablePayloadSlots(player);
        // The list may have shrunk after consumption; with two types, cursor 1 and the second type
        // used up, floorMod(1, 1) gives 0.
        this.f_19804_.m_135381_(SELECTED_PAYLOAD_CURSOR, availableSlots.isEmpty() ? 0 : this.normalizedPayloadCursor(availableSlots.size()));
        if (projectile.getKind() == SiegeProjectileEntity.Kind.BLOCK_BALL) {
            // Block-ball tier depends on the projectile's item, the level and the player's
            // position; the tier name is shown to the player.
            int tier = SiegeProjectileEntity.getBlockBallTier(projectile.m_7846_(), this.m_9236_(), player.m_20183_());
            String baseName = projectile.m_7846_().m_41786_().getString();
            player.m_5661_(Component.m_237113_("Catapult payload: " + baseName + " Ball - " + SiegeProjectileEntity.getBlockBallTierName(tier))
                .m_130940_(ChatFormatting.GRAY), true);
        }
    }

    @Override
    protected boolean engineerHasRequiredProjectile(RecruitEntity engineer) {
        return this.findEngineerPayloadSlot(engineer) >= 0;
    }

    @Override
    protected SiegeProjectileEntity.Kind getEngineerProjectileKind(RecruitEntity engineer) {
        int slot = this.findEngineerPayloadSlot(engineer);
        if (slot < 0) {
            return SiegeProjectileEntity.Kind.TREBUCHET;
        }
        ItemStack payload = engineer.getStorage().getStackInSlot(slot);
        if (payload.m_150930_(ModItems.CATAPULT_TNT_BALL.get())) {
            return SiegeProjectileEntity.Kind.TNT_BALL;
        }
        if (payload.m_150930_(ModItems.CATAPULT_INCENDIARY_BALL.get())) {
            return SiegeProjectileEntity.Kind.INCENDIARY;
        }
        return SiegeProjectileEntity.Kind.BLOCK_BALL;
    }

    @Override
    protected SiegeProjectileEntity createEngineerProjectile(RecruitEntity engineer) {
        // Engineers have no cursor; they always take the first usable storage slot.
        this.pendingEngineerPayloadSlot = this.findEngineerPayloadSlot(engineer);
        if (this.pendingEngineerPayloadSlot < 0) {
            return null;
        }
        ItemStack payload = engineer.getStorage().getStackInSlot(this.pendingEngineerPayloadSlot);
        if (payload.m_150930_(ModItems.CATAPULT_TNT_BALL.get())) {
            return new SiegeProjectileEntity(this.m_9236_(), engineer, SiegeProjectileEntity.Kind.TNT_BALL, one(payload));
        }
        if (payload.m_150930_(ModItems.CATAPULT_INCENDIARY_BALL.get())) {
            return new SiegeProjectileEntity(this.m_9236_(), engineer, SiegeProjectileEntity.Kind.INCENDIARY, one(payload));
        }
        return new SiegeProjectileEntity(this.m_9236_(), engineer, SiegeProjectileEntity.Kind.BLOCK_BALL, one(payload));
    }

    @Override
    protected void onEngineerProjectileFired(RecruitEntity engineer, SiegeProjectileEntity projectile) {
        if (this.pendingEngineerPayloadSlot >= 0 && this.pendingEngineerPayloadSlot < engineer.getStorage().getSlots()) {
            // The false argument makes this a real extraction of one item; unlike the player path,
            // no ability flag is checked.
            engineer.getStorage().extractItem(this.pendingEngineerPayloadSlot, 1, false);
        }
        this.pendingEngineerPayloadSlot = -1;
    }

    private int findEngineerPayloadSlot(RecruitEntity engineer) {
        // Same usability test as isUsablePayload, but against the engineer's storage and position;
        // returns the first match, or -1.
        for (int slot = 0; slot < engineer.getStorage().getSlots(); slot++) {
            ItemStack stack = engineer.getStorage().getStackInSlot(slot);
            if (stack.m_41619_()) {
                continue;
            }
            if (stack.m_150930_(ModItems.CATAPULT_TNT_BALL.get())
                || stack.m_150930_(ModItems.CATAPULT_INCENDIARY_BALL.get())
                || SiegeProjectileEntity.isValidBlockBallAmmo(stack, this.m_9236_(), engineer.m_20183_())) {
                return slot;
            }
        }
        return -1;
    }

    private int normalizedPayloadCursor(int availableCount) {
        // Guards the floorMod against a zero divisor; callers with an empty list get 0.
        if (availableCount <= 0) {
            return 0;
        }
        // floorMod keeps the result within 0..count-1 even if the stored value is negative or from
        // a larger list.
        return Math.floorMod(this.f_19804_.m_135370_(SELECTED_PAYLOAD_CURSOR), availableCount);
    }

    // One slot per distinct usable item type, in inventory order.
    private List<Integer> getAvailablePayloadSlots(Player player) {
        List<Integer> availableSlots = new ArrayList<>();
        Set<Item> seenItems = new HashSet<>();
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_41619_() || !this.isUsablePayload(stack, player)) {
                continue;
            }
            // Dedupes by item only, so the first slot of each type wins; TNT balls in slots 0 and
            // 5 plus incendiary balls in slot 3 give [0, 3].
            if (seenItems.add(stack.m_41720_())) {
                availableSlots.add(slot);
            }
        }
        return availableSlots;
    }

    private boolean isUsablePayload(ItemStack stack, Player player) {
        // Block ammo validity also depends on the level and the player's position, so the same
        // stack can become unusable as the player moves.
        return stack.m_150930_(ModItems.CATAPULT_TNT_BALL.get())
            || stack.m_150930_(ModItems.CATAPULT_INCENDIARY_BALL.get())
            || SiegeProjectileEntity.isValidBlockBallAmmo(stack, this.m_9236_(), player.m_20183_());
    }

    private static ItemStack one(ItemStack stack) {
        // Copies before resizing so the source stack keeps its count.
        ItemStack copy = stack.m_41777_();
        copy.m_41764_(1);
        return copy;
    }
}
