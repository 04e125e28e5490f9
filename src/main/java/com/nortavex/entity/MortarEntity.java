/*
 * Configures a siege weapon as a mortar by returning fixed constants for each SiegeWeaponEntity
 * hook. These set its health, drive and aim speeds, seat and muzzle placement, projectile speed
 * and spread, cooldown and pitch limits. It also names its projectile kind and display name.
 */
package com.nortavex.entity;

import com.nortavex.entity.projectile.SiegeProjectileEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public final class MortarEntity extends SiegeWeaponEntity {
    public MortarEntity(EntityType<? extends MortarEntity> type, Level level) {
        super(type, level);
    }

    @Override protected float getMaxSiegeHealth() { return 45.0F; }
    @Override protected double getDriveSpeed() { return 0.065D; }
    @Override protected float getDriveTurnSpeed() { return 1.75F; }
    @Override protected float getAimTurnSpeed() { return 6.0F; }
    @Override protected double getSeatHeight() { return 0.08D; }
    @Override protected double getSeatBackOffset() { return 0.98D; }
    @Override protected double getMuzzleHeight() { return 1.35D; }
    @Override protected double getMuzzleForwardOffset() { return 0.72D; }
    @Override protected float getProjectileSpeed() { return 1.9F; }
    @Override protected float getProjectileInaccuracy() { return 0.45F; }
    /**
     * A fixed 45-tick value; whatever scales reload elsewhere applies on top of it.
     */
    @Override protected int getFireCooldownTicks() { return 45; }
    /**
     * Both pitch limits are negative, giving a 54-degree band from -82 to -28.
     */
    @Override protected float getMinimumAimPitch() { return -82.0F; }
    @Override protected float getMaximumAimPitch() { return -28.0F; }
    @Override protected SiegeProjectileEntity.Kind getProjectileKind() { return SiegeProjectileEntity.Kind.MORTAR; }
    @Override protected String getSiegeWeaponName() { return "Mortar"; }
}
