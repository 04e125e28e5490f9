/*
 * Defines a cannon as a SiegeWeaponEntity with fixed tuning values, and makes every shot spend a
 * cannon ball. For players, createProjectile refuses the shot with a red message when there is no
 * cannon ball, unless the player's f_35937_ ability flag is set. onProjectileFired then shrinks
 * the first cannon ball stack found in slot order. Engineer recruits are checked, refused and
 * charged against their storage in the same way, with one ball removed by extractItem.
 */
package com.nortavex.entity;

import com.nortavex.entity.projectile.SiegeProjectileEntity;
import com.nortavex.registry.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class CannonEntity extends SiegeWeaponEntity {
    public CannonEntity(EntityType<? extends CannonEntity> type, Level level) {
        super(type, level);
    }

    /**
     * The cannon has more health than the ballista (55 against 40) and drives and aims more
     * slowly. It also has a longer cooldown of 40 ticks against 28 and a longer base range of 180
     * against 115.
     */
    @Override protected float getMaxSiegeHealth() { return 55.0F; }
    @Override protected double getDriveSpeed() { return 0.06D; }
    @Override protected float getDriveTurnSpeed() { return 1.55F; }
    @Override protected float getAimTurnSpeed() { return 5.5F; }
    @Override protected double getSeatHeight() { return 0.08D; }
    @Override protected double getSeatBackOffset() { return 1.30D; }
    @Override protected double getMuzzleHeight() { return 1.40D; }
    @Override protected double getMuzzleForwardOffset() { return 1.85D; }
    @Override protected float getProjectileSpeed() { return 2.35F; }
    @Override protected float getProjectileInaccuracy() { return 0.0F; }
    @Override protected int getFireCooldownTicks() { return 40; }
    @Override protected float getMinimumAimPitch() { return -45.0F; }
    @Override protected float getMaximumAimPitch() { return 35.0F; }
    /**
     * With all three range options false, the aim pitch does not scale the range or the speed, so
     * shots use the base range and the speed of 2.35.
     */
    @Override protected boolean usesVariableRangeControl() { return false; }
    @Override protected boolean usesSeparateRangeControl() { return false; }
    @Override protected boolean variableRangeAffectsProjectileSpeed() { return false; }
    @Override protected double getEngineerMinimumAttackRange() { return 10.0D; }
    @Override protected float getBaseProjectileRange() { return 180.0F; }
    @Override protected SiegeProjectileEntity.Kind getProjectileKind() { return SiegeProjectileEntity.Kind.CANNON; }
    @Override protected String getSiegeWeaponName() { return "Cannon"; }

    @Override
    protected SiegeProjectileEntity createProjectile(ServerPlayer player) {
        // Only a stack of CANNON_BALL counts as ammunition. A null return stops the shot before
        // anything is taken.
        if (!player.m_150110_().f_35937_ && findCannonBallSlot(player) < 0) {
            player.m_5661_(Component.m_237113_("Cannon requires a Cannon Ball in your inventory.")
                    .m_130940_(ChatFormatting.RED), true);
            return null;
        }
        return super.createProjectile(player);
    }

    @Override
    protected void onProjectileFired(ServerPlayer player, SiegeProjectileEntity projectile) {
        if (player.m_150110_().f_35937_) {
            return;
        }
        // The ball is found again at firing time, and a missing ball means nothing is taken.
        int slot = findCannonBallSlot(player);
        if (slot < 0) {
            return;
        }
        ItemStack stack = player.m_150109_().m_8020_(slot);
        stack.m_41774_(1);
    }

    @Override
    protected boolean engineerHasRequiredProjectile(RecruitEntity engineer) {
        return findEngineerCannonBallSlot(engineer) >= 0;
    }

    @Override
    protected SiegeProjectileEntity createEngineerProjectile(RecruitEntity engineer) {
        // A recruit that passed engineerHasRequiredProjectile but lost its ball before this call
        // gets null and does not fire.
        if (findEngineerCannonBallSlot(engineer) < 0) {
            return null;
        }
        return super.createEngineerProjectile(engineer);
    }

    @Override
    protected void onEngineerProjectileFired(RecruitEntity engineer, SiegeProjectileEntity projectile) {
        int slot = findEngineerCannonBallSlot(engineer);
        if (slot >= 0) {
            // extractItem with simulate set to false takes one ball from the first slot that holds
            // one.
            engineer.getStorage().extractItem(slot, 1, false);
        }
    }

    /**
     * Both finders return the first slot in index order that holds a non-empty cannon ball stack,
     * or -1 when there is none.
     */
    private int findEngineerCannonBallSlot(RecruitEntity engineer) {
        for (int slot = 0; slot < engineer.getStorage().getSlots(); slot++) {
            ItemStack stack = engineer.getStorage().getStackInSlot(slot);
            if (!stack.m_41619_() && stack.m_150930_(ModItems.CANNON_BALL.get())) {
                return slot;
            }
        }
        return -1;
    }

    private int findCannonBallSlot(ServerPlayer player) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_() && stack.m_150930_(ModItems.CANNON_BALL.get())) {
                return i;
            }
        }
        return -1;
    }
}
