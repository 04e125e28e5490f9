// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.BowItem, only what the mod calls.
package net.minecraft.world.item;

public class BowItem extends Item {
    BowItem(Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BOW;
    }
}
