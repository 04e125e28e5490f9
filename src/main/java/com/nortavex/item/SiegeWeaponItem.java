/*
 * Deploys a siege weapon entity when the item is used on the top of a block, and adds fixed usage
 * lines to its tooltip. Placement runs its checks in order: player present, face UP, an early
 * SUCCESS on the f_46443_ side, faction protection, entity creation, room for the entity's box,
 * then adding it to the level. Only after every check passes is the sound played and one item
 * taken.
 */
package com.nortavex.item;

import com.nortavex.NortaVex;
import com.nortavex.entity.SiegeWeaponEntity;
import com.nortavex.faction.FactionService;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public final class SiegeWeaponItem extends Item {
    /**
     * Resolved through get() at each use, both to create the entity and to name the type in the
     * debug log.
     */
    private final Supplier<? extends EntityType<? extends SiegeWeaponEntity>> entityType;

    public SiegeWeaponItem(Properties properties, Supplier<? extends EntityType<? extends SiegeWeaponEntity>> entityType) {
        super(properties);
        this.entityType = entityType;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The lines are constant text that ignore the stack, level and flag, and they come before
        // any lines the superclass adds.
        tooltip.add(Component.m_237113_("Crafting-table siege weapon").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_("Permanent once deployed").m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237113_("Can only be removed by destroying it").m_130940_(ChatFormatting.DARK_RED));
        tooltip.add(Component.m_237113_("RMB deployed weapon: Mount / use").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_("Shift + RMB deployed weapon: Assign Siege Engineer").m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237113_("Mounted: Shoulder camera, mouse aim/range, hold RMB trajectory, LMB fire, WASD move, Shift dismount").m_130940_(ChatFormatting.DARK_GRAY));
        super.m_7373_(stack, level, tooltip, flag);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        if (player == null) {
            return InteractionResult.PASS;
        }
        // Checked before the f_46443_ branch, so both sides return FAIL for any face other than
        // UP. The message is only sent where f_46443_ is false, so the player sees it once.
        if (context.m_43719_() != Direction.UP) {
            if (!context.m_43725_().f_46443_) {
                player.m_5661_(Component.m_237113_("Siege weapons must be placed on top of a block.").m_130940_(ChatFormatting.RED), true);
            }
            return InteractionResult.FAIL;
        }

        Level level = context.m_43725_();
        BlockPos placePos = context.m_8083_().m_7494_();
        // Where f_46443_ is set, the method reports SUCCESS without checking protection or room.
        // The checks and the spawn below only run when it is false.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }
        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.FAIL;
        }
        // Protection is checked at placePos, which comes from the clicked position through
        // m_7494_, before any entity exists.
        if (!FactionService.canModifyBlock(serverLevel, player, placePos)) {
            player.m_5661_(Component.m_237113_("You cannot deploy a siege weapon in this protected territory.").m_130940_(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }

        SiegeWeaponEntity weapon = entityType.get().m_20615_(serverLevel);
        if (weapon == null) {
            return InteractionResult.FAIL;
        }
        // Snap the facing to the nearest 45 degrees.
        float snappedYaw = Mth.m_14143_((player.m_146908_() + 22.5F) / 45.0F) * 45.0F;
        // The entity is centred on placePos in x and z (+0.5) at the block's integer y, with the
        // snapped yaw and zero pitch. For example, a yaw of 30 gives (30 + 22.5) / 45 = 1.17
        // before snapping.
        weapon.m_7678_(placePos.m_123341_() + 0.5, placePos.m_123342_(), placePos.m_123343_() + 0.5, snappedYaw, 0.0F);
        weapon.setOwnerUuid(player.m_20148_());

        // The room check uses the entity's own box, so position and yaw must be set first. The box
        // is adjusted by 0.03 on x and z and shifted 0.01 on y. On failure the bounds are logged
        // at debug level and the item is kept.
        AABB placementBounds = weapon.m_20191_().m_82377_(0.03, 0.0, 0.03).m_82386_(0.0, 0.01, 0.0);
        if (!serverLevel.m_45756_(weapon, placementBounds)) {
            NortaVex.LOGGER.debug(
                    "[SiegePlacement][BLOCKED] type={} player={} pos={} yaw={} bounds=[{},{},{} -> {},{},{}]",
                    entityType.get().toString(),
                    player.m_36316_().getName(),
                    placePos,
                    snappedYaw,
                    placementBounds.f_82288_,
                    placementBounds.f_82289_,
                    placementBounds.f_82290_,
                    placementBounds.f_82291_,
                    placementBounds.f_82292_,
                    placementBounds.f_82293_
            );
            player.m_5661_(Component.m_237113_("Not enough room to deploy this siege weapon.").m_130940_(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }
        // If adding the entity fails, the method returns FAIL with no message and the stack is
        // left untouched.
        if (!serverLevel.m_7967_(weapon)) {
            return InteractionResult.FAIL;
        }

        serverLevel.m_5594_(null, placePos, SoundEvents.f_11684_, SoundSource.BLOCKS, 1.0F, 0.8F);
        // When the player's f_35937_ ability flag is set, the stack is not reduced.
        if (!player.m_150110_().f_35937_) {
            context.m_43722_().m_41774_(1);
        }
        return InteractionResult.CONSUME;
    }
}
