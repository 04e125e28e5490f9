// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.CrossbowItem, only what the mod calls.
package net.minecraft.world.item;

public class CrossbowItem extends Item {
    CrossbowItem(Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.CROSSBOW;
    }
}
