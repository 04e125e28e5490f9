// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.CropBlock, only what the mod calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Supplier;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A crop on farmland: grows by age on random ticks; mature it drops produce and seeds. */
public class CropBlock extends Block {
    private final IntegerProperty age;
    private final Supplier<Item> seed;
    private final Supplier<Item> produce;
    private final int minProduce;
    private final int maxProduce;

    public CropBlock(Properties settings, IntegerProperty age, Supplier<Item> seed, Supplier<Item> produce,
                     int minProduce, int maxProduce) {
        super(settings.plant(), age);
        this.age = age;
        this.seed = seed;
        this.produce = produce;
        this.minProduce = minProduce;
        this.maxProduce = maxProduce;
        registerDefaultState(m_49966_().m_61124_(age, 0));
    }

    public int getMaxAge() {
        return age.getMax();
    }

    /** getStateForAge */
    public BlockState m_52289_(int value) {
        // Out-of-range ages are clamped into 0..max here. Vanilla passes the age straight to
        // setValue, which throws for a value the property lacks.
        return m_49966_().m_61124_(age, Math.max(0, Math.min(getMaxAge(), value)));
    }

    /** isMaxAge */
    public boolean m_52307_(BlockState state) {
        return state.m_61143_(age) >= getMaxAge();
    }

    @Override
    public Item m_5456_() {
        return seed.get();
    }

    @Override
    public boolean canSurvive(BlockState state, BlockGetter level, BlockPos pos) {
        return level.m_8055_(pos.m_7495_()).m_60713_(Blocks.f_50093_);
    }

    @Override
    public boolean isRandomlyTicking(BlockState state) {
        return !m_52307_(state);
    }

    /**
     * Light is never checked here, while vanilla crops grow only at raw brightness 9 or more and
     * take their chance from the surrounding farmland.
     */
    @Override
    public void randomTick(BlockState state, ServerLevel level, BlockPos pos, Random random) {
        // About one in three random ticks grows the crop one stage, as on moist farmland.
        if (!m_52307_(state) && random.nextInt(3) == 0) {
            level.m_7731_(pos, state.m_61124_(age, state.m_61143_(age) + 1), 2);
        }
    }

    @Override
    public List<ItemStack> getDrops(BlockState state, Random random, ItemStack tool) {
        List<ItemStack> drops = new ArrayList<>();
        if (!m_52307_(state)) {
            drops.add(new ItemStack(seed.get()));
            return drops;
        }
        int count = minProduce + random.nextInt(maxProduce - minProduce + 1);
        if (produce.get() == seed.get()) {
            drops.add(new ItemStack(produce.get(), count));
        } else {
            drops.add(new ItemStack(produce.get(), count));
            drops.add(new ItemStack(seed.get(), 1 + random.nextInt(3)));
        }
        return drops;
    }
}
