// Stand-in for Forge 47: net.minecraftforge.event.ForgeEventFactory, only what the mod calls.
package net.minecraftforge.event;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.level.BlockEvent;

/** Posts the Forge events that game code asks about. */
public class ForgeEventFactory {
    private ForgeEventFactory() {
    }

    /** May this mob change blocks? The level's mobGriefing rule (no listener can change the answer here). */
    public static boolean getMobGriefingEvent(Level level, Entity entity) {
        return level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING);
    }

    /**
     * May this entity destroy the block? Forge asks LivingDestroyBlockEvent listeners; with none
     * registered (the mod has none) the answer is yes.
     */
    public static boolean onEntityDestroyBlock(LivingEntity entity, BlockPos pos, BlockState state) {
        return true;
    }

    /** Posts ProjectileImpactEvent; true when a listener canceled the impact (the projectile then does not hit). */
    public static boolean onProjectileImpact(Projectile projectile, HitResult ray) {
        return MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(projectile, ray));
    }

    /**
     * Posts EntityPlaceEvent for a block the entity just placed (the snapshot holds what was there
     * before). Returns true when a listener canceled it: the caller then restores the snapshot.
     */
    public static boolean onBlockPlace(Entity entity, BlockSnapshot blockSnapshot, Direction direction) {
        return MinecraftForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(blockSnapshot, entity));
    }
}
