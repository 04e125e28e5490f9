// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.animal.Cow, only what the mod calls.
package net.minecraft.world.entity.animal;

import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** A cow: eats wheat, gives milk into a bucket, drops leather and beef. */
public class Cow extends Animal {
    public Cow(EntityType<? extends Cow> type, Level level) {
        super(type, level);
    }

    /** createAttributes */
    public static AttributeSupplier.Builder m_28307_() {
        return Mob.m_21552_().m_22268_(Attributes.f_22276_, 10.0D).m_22268_(Attributes.f_22279_, 0.2D);
    }

    @Override
    public boolean m_6898_(ItemStack stack) {
        return stack.m_150930_(Items.f_42405_);
    }

    /** mobInteract: a bucket is filled with milk. */
    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (stack.m_150930_(Items.f_42446_) && !this.m_6162_()) {
            fillBucket(player, hand, stack, Items.f_42455_);
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }
        return super.m_6071_(player, hand);
    }

    /** One empty bucket from the hand becomes a filled one (into the hand, or the inventory). */
    public static void fillBucket(Player player, InteractionHand hand, ItemStack bucket, Item filled) {
        // Unlike Minecraft, no milking sound plays. In creative, Minecraft adds the filled bucket
        // only if the inventory has none yet, but here one is added every time.
        if (!player.m_150110_().f_35937_) {
            bucket.m_41774_(1);
        }
        ItemStack result = new ItemStack(filled);
        if (bucket.m_41619_()) {
            player.m_21008_(hand, result);
        } else if (!player.m_150109_().m_36054_(result)) {
            player.m_36176_(result, false);
        }
    }

    @Override
    public Cow m_142606_(ServerLevel level, AgeableMob partner) {
        return EntityType.f_20557_.m_20615_(level);
    }

    @Override
    protected List<ItemStack> deathLoot() {
        return List.of(new ItemStack(Items.f_42454_, this.f_19796_.m_188503_(3)),
                new ItemStack(Items.f_42579_, 1 + this.f_19796_.m_188503_(3)));
    }
}
