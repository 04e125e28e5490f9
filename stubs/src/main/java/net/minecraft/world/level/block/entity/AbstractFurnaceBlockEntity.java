// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity, only what the mod calls.
package net.minecraft.world.level.block.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import standin.HostRegistry;

/**
 * A furnace or smoker: slot 0 input, slot 1 fuel, slot 2 result. Burns fuel while it has something
 * to cook and cooks one item per cooking time (plain vanilla smelting of foods and kelp).
 */
public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    private static final String[] WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry",
        "crimson", "warped", "bamboo"};
    private static Map<Item, Item> foodRecipes;
    private static Map<Item, Item> furnaceOnlyRecipes;

    protected int litTime;
    protected int litDuration;
    protected int cookingProgress;
    protected int cookingTotalTime;
    private final boolean foodOnly;
    private final int cookTime;

    protected AbstractFurnaceBlockEntity(BlockPos pos, BlockState state, boolean foodOnly, int cookTime) {
        super(pos, state, 3);
        this.foodOnly = foodOnly;
        this.cookTime = cookTime;
        this.cookingTotalTime = cookTime;
    }

    private static void initRecipes() {
        if (foodRecipes != null) return;
        Map<Item, Item> food = new HashMap<>();
        food.put(Items.f_42485_, Items.f_42486_);
        food.put(Items.f_42579_, Items.f_42580_);
        food.put(Items.f_42581_, Items.f_42582_);
        food.put(Items.f_42658_, Items.f_42659_);
        food.put(Items.f_42697_, Items.f_42698_);
        food.put(Items.f_42526_, Items.f_42530_);
        food.put(Items.f_42527_, Items.f_42531_);
        food.put(Items.f_42620_, Items.f_42674_);
        food.put(Items.f_41910_, Items.f_42576_);
        Map<Item, Item> other = new HashMap<>();
        other.put(Items.f_42594_, Items.f_41905_);
        foodRecipes = food;
        furnaceOnlyRecipes = other;
    }

    /** What an input smelts into here, or null. */
    public Item resultFor(ItemStack input) {
        if (input.m_41619_()) return null;
        initRecipes();
        // Recipes come only from the fixed maps above, not from a recipe manager as in vanilla, so
        // data-pack and other smelting recipes are never found.
        Item result = foodRecipes.get(input.m_41720_());
        if (result == null && !foodOnly) result = furnaceOnlyRecipes.get(input.m_41720_());
        return result;
    }

    /** isFuel */
    public static boolean m_58399_(ItemStack stack) {
        return burnDuration(stack) > 0;
    }

    /** Ticks of burning one item of this stack gives. */
    public static int burnDuration(ItemStack stack) {
        if (stack.m_41619_()) return 0;
        ResourceLocation key = HostRegistry.ITEMS.m_7981_(stack.m_41720_());
        if (key == null || !"minecraft".equals(key.m_135827_())) return 0;
        String id = key.m_135815_();
        switch (id) {
            case "lava_bucket": return 20000;
            case "coal_block": return 16000;
            case "dried_kelp_block": return 4001;
            case "blaze_rod": return 2400;
            case "coal": case "charcoal": return 1600;
            case "crafting_table": case "chest": case "trapped_chest": case "barrel": case "bookshelf":
            case "bow": case "crossbow": case "fishing_rod": case "ladder": return 300;
            case "stick": case "bowl": case "mangrove_propagule": return 100;
            case "bamboo": case "scaffolding": return 50;
            default: break;
        }
        if (id.endsWith("_sapling") || id.endsWith("_wool")) return 100;
        if (id.endsWith("_carpet")) return 67;
        if (id.startsWith("wooden_")) return 200;
        // Crimson and warped items burn for 300 here, whereas vanilla keeps non-flammable wood out
        // of its fuel list. Vanilla also gives boats 1200, which this matching leaves at 0.
        for (String wood : WOODS) {
            if (!id.contains(wood)) continue;
            if (id.endsWith("_log") || id.endsWith("_wood") || id.endsWith("_planks") || id.endsWith("_stem")
                    || id.endsWith("_hyphae") || id.endsWith("_fence") || id.endsWith("_fence_gate")
                    || id.endsWith("_trapdoor") || id.endsWith("_stairs") || id.endsWith("_pressure_plate")) return 300;
            if (id.endsWith("_slab")) return 150;
            if (id.endsWith("_door") || id.endsWith("_sign")) return 200;
            if (id.endsWith("_button")) return 100;
        }
        return 0;
    }

    public boolean isLit() {
        return litTime > 0;
    }

    /** canPlaceItem: nothing goes into the result slot; only fuel into the fuel slot. */
    public boolean m_7013_(int slot, ItemStack stack) {
        if (slot == 2) return false;
        if (slot == 1) {
            return m_58399_(stack) || stack.m_41720_() == Items.f_42446_ && m_8020_(1).m_41720_() != Items.f_42446_;
        }
        return true;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        ItemStack old = m_8020_(slot);
        boolean same = !stack.m_41619_() && ItemStack.m_150942_(stack, old);
        super.m_6836_(slot, stack);
        if (slot == 0 && !same) {
            // The total is this block's fixed cook time, while vanilla takes it from the matched
            // recipe.
            cookingTotalTime = cookTime;
            cookingProgress = 0;
        }
    }

    private boolean canBurn(Item result) {
        if (result == null) return false;
        ItemStack output = m_8020_(2);
        if (output.m_41619_()) return true;
        if (output.m_41720_() != result) return false;
        return output.m_41613_() < Math.min(m_6893_(), output.m_41741_());
    }

    @Override
    public void tick() {
        boolean wasLit = isLit();
        boolean changed = false;
        if (isLit()) litTime--;
        ItemStack input = m_8020_(0);
        ItemStack fuel = m_8020_(1);
        if (isLit() || !fuel.m_41619_() && !input.m_41619_()) {
            Item result = resultFor(input);
            if (!isLit() && canBurn(result)) {
                litTime = burnDuration(fuel);
                litDuration = litTime;
                if (isLit()) {
                    changed = true;
                    if (fuel.m_41720_() == Items.f_42448_) {
                        items[1] = new ItemStack(Items.f_42446_);
                    } else {
                        fuel.m_41774_(1);
                        if (fuel.m_41619_()) items[1] = ItemStack.f_41583_;
                    }
                }
            }
            if (isLit() && canBurn(result)) {
                cookingProgress++;
                // No recipe use is recorded, so taking results gives no experience, unlike
                // vanilla.
                if (cookingProgress >= cookingTotalTime) {
                    cookingProgress = 0;
                    cookingTotalTime = cookTime;
                    ItemStack output = m_8020_(2);
                    if (output.m_41619_()) {
                        items[2] = new ItemStack(result);
                    } else {
                        output.m_41769_(1);
                    }
                    input.m_41774_(1);
                    if (input.m_41619_()) items[0] = ItemStack.f_41583_;
                    changed = true;
                }
            } else {
                cookingProgress = 0;
            }
        } else if (!isLit() && cookingProgress > 0) {
            cookingProgress = Math.max(0, cookingProgress - 2);
        }
        if (wasLit != isLit() && level != null) {
            BlockState state = level.m_8055_(worldPosition);
            if (state.m_61138_(BlockStateProperties.f_61443_)) {
                level.m_7731_(worldPosition, state.m_61124_(BlockStateProperties.f_61443_, isLit()), 3);
            }
            changed = true;
        }
        if (changed) m_6596_();
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        litTime = tag.m_128451_("BurnTime");
        cookingProgress = tag.m_128451_("CookTime");
        cookingTotalTime = tag.m_128441_("CookTimeTotal") ? tag.m_128451_("CookTimeTotal") : cookTime;
        // Vanilla does not store burn duration; it recomputes it from the fuel slot on load.
        litDuration = tag.m_128451_("BurnDuration");
    }

    @Override
    protected void saveAdditional(CompoundTag tag) {
        super.saveAdditional(tag);
        tag.m_128405_("BurnTime", litTime);
        tag.m_128405_("CookTime", cookingProgress);
        tag.m_128405_("CookTimeTotal", cookingTotalTime);
        tag.m_128405_("BurnDuration", litDuration);
    }
}
