/*
 * Defines a ballista as a SiegeWeaponEntity by giving it fixed tuning values and making every shot
 * depend on ammunition. For a player, createProjectile refuses the shot with a red message when no
 * javelin or ballista bolt is in the inventory, unless the player's f_35937_ ability flag is set.
 * After a shot, onProjectileFired shrinks the first matching stack by one. Engineer recruits
 * follow the same steps against their storage and remove one item with extractItem. The aim pitch
 * scales the range, and that scaling also changes the projectile speed.
 */
package com.nortavex.entity;

import com.nortavex.entity.projectile.SiegeProjectileEntity;
import com.nortavex.registry.ModItems;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class BallistaEntity extends SiegeWeaponEntity {
    public BallistaEntity(EntityType<? extends BallistaEntity> type, Level level) {
        super(type, level);
    }

    @Override protected float getMaxSiegeHealth() { return 40.0F; }
    @Override protected double getDriveSpeed() { return 0.085D; }
    @Override protected float getDriveTurnSpeed() { return 2.2F; }
    @Override protected float getAimTurnSpeed() { return 8.0F; }
    @Override protected double getSeatHeight() { return 0.08D; }
    @Override protected double getSeatBackOffset() { return 1.18D; }
    @Override protected double getMuzzleHeight() { return 1.2D; }
    @Override protected double getMuzzleForwardOffset() { return 1.55D; }
    @Override protected float getProjectileSpeed() { return 3.35F; }
    @Override protected float getProjectileInaccuracy() { return 0.0F; }
    @Override protected int getFireCooldownTicks() { return 28; }
    @Override protected float getMinimumAimPitch() { return -80.0F; }
    @Override protected float getMaximumAimPitch() { return 45.0F; }
    @Override protected boolean usesVariableRangeControl() { return true; }
    @Override protected boolean variableRangeAffectsProjectileSpeed() { return true; }
    /**
     * The multiplier maps the pitch onto 0.65 to 1.45. The pitch is held inside [-80, 45], and t =
     * (45 - pitch) / 125. Pitch 45 gives t = 0 and a multiplier of 0.65, pitch -80 gives t = 1 and
     * 1.45, and pitch 0 gives t = 0.36 and 0.65 + 0.36 * 0.8 = 0.938.
     */
    @Override
    protected float getVariableRangeMultiplier(float rawLookPitch) {
        float pitch = Mth.m_14036_(rawLookPitch, getMinimumAimPitch(), getMaximumAimPitch());
        float t = Mth.m_14036_((getMaximumAimPitch() - pitch) / (getMaximumAimPitch() - getMinimumAimPitch()), 0.0F, 1.0F);
        return Mth.m_14179_(t, 0.65F, 1.45F);
    }
    @Override protected double getEngineerMinimumAttackRange() { return 10.0D; }
    @Override protected float getBaseProjectileRange() { return 115.0F; }
    @Override protected SiegeProjectileEntity.Kind getProjectileKind() { return SiegeProjectileEntity.Kind.BALLISTA; }
    @Override protected String getSiegeWeaponName() { return "Ballista"; }

    @Override
    protected SiegeProjectileEntity createProjectile(ServerPlayer player) {
        // Returning null here stops the shot. The message goes out with the second argument true
        // and is printed in red.
        if (!player.m_150110_().f_35937_ && findJavelinSlot(player) < 0) {
            player.m_5661_(Component.m_237113_("Ballista requires a Javelin.")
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
        // The slot is searched again instead of being carried over from createProjectile, so one
        // item is taken from the first matching slot in index order at the time of firing. A
        // missing stack means nothing is consumed.
        int slot = findJavelinSlot(player);
        if (slot < 0) {
            return;
        }
        ItemStack stack = player.m_150109_().m_8020_(slot);
        stack.m_41774_(1);
    }

    @Override
    protected boolean engineerHasRequiredProjectile(RecruitEntity engineer) {
        return findEngineerJavelinSlot(engineer) >= 0;
    }

    @Override
    protected SiegeProjectileEntity createEngineerProjectile(RecruitEntity engineer) {
        // Ammunition is checked again at creation, so an engineer whose storage emptied after
        // engineerHasRequiredProjectile gets null and does not fire.
        if (findEngineerJavelinSlot(engineer) < 0) {
            return null;
        }
        return super.createEngineerProjectile(engineer);
    }

    @Override
    protected void onEngineerProjectileFired(RecruitEntity engineer, SiegeProjectileEntity projectile) {
        int slot = findEngineerJavelinSlot(engineer);
        if (slot >= 0) {
            // extractItem with simulate set to false removes one item from the first matching
            // storage slot.
            engineer.getStorage().extractItem(slot, 1, false);
        }
    }

    /**
     * Slots are scanned in index order, and the first non-empty stack that isJavelin accepts is
     * returned. The result is -1 when none is found, which callers treat as having no ammunition.
     */
    private int findEngineerJavelinSlot(RecruitEntity engineer) {
        for (int slot = 0; slot < engineer.getStorage().getSlots(); slot++) {
            ItemStack stack = engineer.getStorage().getStackInSlot(slot);
            if (!stack.m_41619_() && isJavelin(stack)) {
                return slot;
            }
        }
        return -1;
    }

    private int findJavelinSlot(ServerPlayer player) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_() && isJavelin(stack)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isJavelin(ItemStack stack) {
        // Either item counts as ballista ammunition, so the first one found in slot order is the
        // one used.
        return stack.m_150930_(ModItems.JAVELIN.get()) || stack.m_150930_(ModItems.BALLISTA_BOLT.get());
    }
}
