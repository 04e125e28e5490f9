// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.ShieldItem, only what the mod calls.
package net.minecraft.world.item;

public class ShieldItem extends Item {
    ShieldItem(Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BLOCK;
    }
}
