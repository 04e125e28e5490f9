// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.entity.BannerBlockEntity, only what the mod calls.
package net.minecraft.world.level.block.entity;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A placed banner's patterns, as in the item's BlockEntityTag. */
public class BannerBlockEntity extends BlockEntity {
    private ListTag patterns;

    public BannerBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /** getItemPatterns: the pattern list of a banner stack, or null when it has none. */
    public static ListTag m_58487_(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128425_("BlockEntityTag", 10)) return null;
        CompoundTag blockEntityTag = tag.m_128469_("BlockEntityTag");
        return blockEntityTag.m_128425_("Patterns", 9) ? blockEntityTag.m_128437_("Patterns", 10) : null;
    }

    /** createPatterns: the base layer, then each saved {Pattern, Color} layer. */
    public static List<Pair<Holder<BannerPattern>, DyeColor>> m_58484_(DyeColor base, ListTag patterns) {
        List<Pair<Holder<BannerPattern>, DyeColor>> layers = new ArrayList<>();
        layers.add(Pair.of(BannerPattern.byHash("b"), base));
        if (patterns != null) {
            DyeColor[] colors = DyeColor.values();
            for (int i = 0; i < patterns.size(); i++) {
                CompoundTag layer = patterns.m_128728_(i);
                Holder<BannerPattern> pattern = BannerPattern.byHash(layer.m_128461_("Pattern"));
                int color = layer.m_128451_("Color");
                // An out-of-range color index drops the layer here; Minecraft's DyeColor.byId
                // would turn it into white and keep the layer.
                if (pattern != null && color >= 0 && color < colors.length) layers.add(Pair.of(pattern, colors[color]));
            }
        }
        return layers;
    }

    @Override
    public void load(CompoundTag tag) {
        // Without a Patterns list this leaves null, where Minecraft stores an empty list;
        // CustomName is not read.
        patterns = tag.m_128425_("Patterns", 9) ? tag.m_128437_("Patterns", 10) : null;
    }

    @Override
    protected void saveAdditional(CompoundTag tag) {
        if (patterns != null) tag.m_128365_("Patterns", patterns);
    }
}
