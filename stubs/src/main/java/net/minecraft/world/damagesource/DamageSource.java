// Stand-in for Minecraft 1.20.1: net.minecraft.world.damagesource.DamageSource, only what the mod calls.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final String msgId;
    @Nullable
    private final Entity directEntity;
    @Nullable
    private final Entity causingEntity;
    private final boolean bypassesArmor;
    private final boolean projectile;

    public DamageSource(String msgId, @Nullable Entity directEntity, @Nullable Entity causingEntity,
                        boolean bypassesArmor, boolean projectile) {
        this.msgId = msgId;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.bypassesArmor = bypassesArmor;
        this.projectile = projectile;
    }

    /** getEntity: the entity responsible (the shooter for projectiles). */
    @Nullable
    public Entity m_7639_() {
        return this.causingEntity;
    }

    /** getDirectEntity: the entity that touched the victim (the arrow itself for projectiles). */
    @Nullable
    public Entity m_7640_() {
        return this.directEntity;
    }

    /** getSourcePosition */
    @Nullable
    public Vec3 m_7270_() {
        return this.directEntity != null ? this.directEntity.m_20182_() : null;
    }

    /** Whether armour does not reduce this damage. */
    public boolean bypassesArmor() {
        return this.bypassesArmor;
    }

    /** Whether this damage comes from a projectile (shields then do not push the shooter back). */
    public boolean isProjectile() {
        return this.projectile;
    }

    @Override
    public String toString() {
        return "DamageSource (" + this.msgId + ")";
    }
}
