// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.Item, only what the mod calls.
package net.minecraft.world.item;

import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public class Item {
    final int maxStackSize;
    final int maxDamage;
    final int nutrition;
    private String descriptionId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.nutrition = properties.nutrition;
    }

    /** byBlock: the item of a block, AIR when it has none. */
    public static Item m_41439_(Block block) {
        Item item = Items.byBlock(block);
        return item == null ? Items.f_41852_ : item;
    }

    /** getMaxStackSize */
    public int m_41459_() {
        return maxStackSize;
    }

    /** isEdible: true for food items. */
    public boolean m_41472_() {
        return nutrition > 0;
    }

    /** For the host: the translation key, item.<ns>.<path> (block.<ns>.<path> for block items). */
    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = idOf(this);
            String kind = this instanceof BlockItem ? "block" : "item";
            descriptionId = id == null ? kind + ".unregistered" : kind + "." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    /** getDescription: the translated item name. */
    public Component m_41466_() {
        return Component.m_237115_(getDescriptionId());
    }

    /** getName: the name shown for a stack of this item. */
    public Component m_7626_(ItemStack stack) {
        return m_41466_();
    }

    /** appendHoverText: tooltip lines; nothing by default. */
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
    }

    /** use: right-click in the air; passes by default. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        return InteractionResultHolder.m_19098_(player.m_21120_(hand));
    }

    /** useOn: right-click on a block face; passes by default. */
    public InteractionResult m_6225_(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /** For the host: the animation while the item is being used. */
    public UseAnim getUseAnimation(ItemStack stack) {
        return nutrition > 0 ? UseAnim.EAT : UseAnim.NONE;
    }

    /** For the host: enchanted stacks glint. */
    public boolean isFoil(ItemStack stack) {
        return stack.m_41782_() && stack.m_41783_().m_128425_("Enchantments", 9)
                && !stack.m_41783_().m_128437_("Enchantments", 10).isEmpty();
    }

    /** For the host: whether breaking the block with this item drops it. Plain items: no. */
    public boolean isCorrectToolForDrops(BlockState state) {
        return false;
    }

    /** For the host: mining speed multiplier against the block (1 for plain items). */
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        return 1.0F;
    }

    /**
     * getPlayerPOVHitResult: the block the player looks at within 5 blocks, from the eyes along
     * the view direction.
     */
    protected static BlockHitResult m_41435_(Level level, Player player, ClipContext.Fluid fluidMode) {
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20252_(1.0F).m_82490_(5.0D));
        return level.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER, fluidMode, player));
    }

    @Nullable
    static ResourceLocation idOf(Item item) {
        return ForgeRegistries.ITEMS.getKey(item);
    }

    @Nullable
    static Item byId(ResourceLocation id) {
        return ForgeRegistries.ITEMS.getValue(id);
    }

    @Override
    public String toString() {
        ResourceLocation id = idOf(this);
        return id == null ? super.toString() : id.m_135815_();
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        int nutrition;

        /** stacksTo */
        public Properties m_41487_(int size) {
            if (maxDamage > 0) {
                throw new IllegalStateException("An item that wears out must stack to one");
            }
            this.maxStackSize = size;
            return this;
        }

        /** For the Items constants: durability (the stack size becomes 1). */
        Properties durability(int damage) {
            this.maxDamage = damage;
            this.maxStackSize = 1;
            return this;
        }

        /** For the Items constants: food points. */
        Properties food(int points) {
            this.nutrition = points;
            return this;
        }
    }
}
