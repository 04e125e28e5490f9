/*
 * Places a sloop where the player is looking. A ray from the player that also stops on fluids
 * picks the spot, and a miss passes. Otherwise a new sloop is placed just above the hit, turned to
 * the player's yaw, checked for room and added to the level. Every stack shows the same literal
 * display name.
 */
package com.nortavex.naval.item;

import com.nortavex.naval.NavalRegistry;
import com.nortavex.naval.entity.NavalSloopEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class NavalSloopItem extends Item {
    public NavalSloopItem(Properties properties) {
        super(properties);
    }

    @Override
    public Component m_7626_(ItemStack stack) {
        return Component.m_237113_("Naval Sloop");
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Fluid.ANY lets the ray stop on a fluid surface, so the sloop can be aimed at open water
        // and not only at solid blocks.
        BlockHitResult hit = m_41435_(level, player, ClipContext.Fluid.ANY);
        if (hit.m_6662_() == HitResult.Type.MISS) {
            return InteractionResultHolder.m_19098_(stack);
        }

        Vec3 location = hit.m_82450_();
        if (!level.f_46443_) {
            NavalSloopEntity sloop = new NavalSloopEntity(NavalRegistry.NAVAL_SLOOP.get(), level);
            // Raised 0.2 above the hit point before the room check, which tests the bounding box
            // at this position.
            sloop.m_6034_(location.f_82479_, location.f_82480_ + 0.2D, location.f_82481_);
            sloop.m_146922_(player.m_146908_());
            // If m_45756_ rejects the sloop's box, nothing is added and the stack is left whole.
            if (!level.m_45756_(sloop, sloop.m_20191_())) {
                player.m_5661_(Component.m_237113_("Not enough room to place the Naval Sloop."), true);
                return InteractionResultHolder.m_19100_(stack);
            }
            level.m_7967_(sloop);
            if (!player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
        }
        // When f_46443_ is set, the stack arrives here unchanged, since placement runs only in the
        // branch where that flag is clear.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }
}
