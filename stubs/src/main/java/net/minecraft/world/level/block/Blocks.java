// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.Blocks, only what the mod calls.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.VoxelShape;
import standin.HostRegistry;

/** The vanilla blocks the mod and its items use, registered with their minecraft: ids. */
public class Blocks {
    /** AIR */
    public static final Block f_50016_ = register("air", new Block(Block.Properties.of().air().mapColor(MapColor.NONE)));
    /** STONE */
    public static final Block f_50069_ = register("stone", new Block(stone(1.5F).dropsItem(() -> Items.f_42594_)));
    /** GRANITE */
    public static final Block f_50122_ = register("granite", new Block(stone(1.5F)));
    /** DIORITE */
    public static final Block f_50228_ = register("diorite", new Block(stone(1.5F).mapColor(MapColor.QUARTZ)));
    /** ANDESITE */
    public static final Block f_50334_ = register("andesite", new Block(stone(1.5F)));
    /** GRASS_BLOCK */
    public static final Block f_50440_ = register("grass_block", new Block(Block.Properties.of().strength(0.6F)
            .mapColor(MapColor.GRASS).dropsItem(() -> blockItem("dirt"))));
    /** DIRT */
    public static final Block f_50493_ = register("dirt", new Block(Block.Properties.of().strength(0.5F).mapColor(MapColor.DIRT)));
    /** COARSE_DIRT */
    public static final Block f_50546_ = register("coarse_dirt", new Block(Block.Properties.of().strength(0.5F).mapColor(MapColor.DIRT)));
    /** COBBLESTONE */
    public static final Block f_50652_ = register("cobblestone", new Block(stone(2.0F)));
    /** BEDROCK */
    public static final Block f_50752_ = register("bedrock", new Block(stone(-1.0F).dropsNothing()));
    /**
     * A plain Block here with no axis property. Minecraft's deepslate is a rotated pillar that
     * keeps the axis it was placed along.
     */
    public static final Block DEEPSLATE = register("deepslate", new Block(stone(3.0F).mapColor(MapColor.DEEPSLATE)
            .dropsItem(() -> blockItem("cobbled_deepslate"))));
    /** COBBLED_DEEPSLATE */
    public static final Block f_152551_ = register("cobbled_deepslate", new Block(stone(3.5F).mapColor(MapColor.DEEPSLATE)));
    /** NETHERRACK */
    public static final Block f_50134_ = register("netherrack", new Block(stone(0.4F).mapColor(MapColor.NETHER)));
    /** POLISHED_BLACKSTONE */
    public static final Block f_50734_ = register("polished_blackstone", new Block(stone(2.0F).mapColor(MapColor.COLOR_BLACK)));
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(stone(3.0F).dropsItem(() -> Items.f_42415_)));
    /** OAK_PLANKS */
    public static final Block f_50705_ = register("oak_planks", new Block(wood(2.0F)));
    /** SPRUCE_PLANKS */
    public static final Block f_50741_ = register("spruce_planks", new Block(wood(2.0F).mapColor(MapColor.PODZOL)));
    /** DARK_OAK_PLANKS */
    public static final Block f_50745_ = register("dark_oak_planks", new Block(wood(2.0F)));
    /** SPRUCE_SLAB */
    public static final Block f_50399_ = register("spruce_slab", new Block(wood(2.0F).shape(VoxelShape.box(0, 0, 0, 16, 8, 16))));
    /** DARK_OAK_FENCE */
    public static final Block f_50483_ = register("dark_oak_fence", new Block(wood(2.0F).shape(VoxelShape.box(0, 0, 0, 16, 24, 16))));
    /**
     * The collision box fills the whole block width up to a height of 24, and the block has no
     * connection properties. A Minecraft fence collides only with its centre post and the arms
     * toward connected neighbours.
     */
    public static final Block OAK_FENCE = register("oak_fence", new Block(wood(2.0F).shape(VoxelShape.box(0, 0, 0, 16, 24, 16))));
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", new FenceGateBlock(wood(2.0F)));
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(wood(3.0F)));
    /** DARK_OAK_TRAPDOOR */
    public static final Block f_50221_ = register("dark_oak_trapdoor", new TrapDoorBlock(wood(3.0F)));
    /** WATER */
    public static final Block f_49990_ = register("water", new LiquidBlock(() -> Fluids.WATER, Block.Properties.of().mapColor(MapColor.WATER)));
    public static final Block LAVA = register("lava", new LiquidBlock(() -> Fluids.LAVA, Block.Properties.of().lightLevel(15).mapColor(MapColor.FIRE)));

    /** OAK_LOG */
    public static final Block f_49999_ = log("oak_log");
    /** SPRUCE_LOG */
    public static final Block f_50000_ = log("spruce_log");
    /** BIRCH_LOG */
    public static final Block f_50001_ = log("birch_log");
    /** JUNGLE_LOG */
    public static final Block f_50002_ = log("jungle_log");
    /** ACACIA_LOG */
    public static final Block f_50003_ = log("acacia_log");
    /** DARK_OAK_LOG */
    public static final Block f_50004_ = log("dark_oak_log");
    /** MANGROVE_LOG */
    public static final Block f_220832_ = log("mangrove_log");
    /** CHERRY_LOG */
    public static final Block f_271170_ = log("cherry_log");
    /** STRIPPED_OAK_LOG */
    public static final Block f_50010_ = log("stripped_oak_log");
    /** STRIPPED_SPRUCE_LOG */
    public static final Block f_50005_ = log("stripped_spruce_log");
    /** STRIPPED_BIRCH_LOG */
    public static final Block f_50006_ = log("stripped_birch_log");
    /** STRIPPED_JUNGLE_LOG */
    public static final Block f_50007_ = log("stripped_jungle_log");
    /** STRIPPED_ACACIA_LOG */
    public static final Block f_50008_ = log("stripped_acacia_log");
    /** STRIPPED_DARK_OAK_LOG */
    public static final Block f_50009_ = log("stripped_dark_oak_log");
    /** STRIPPED_MANGROVE_LOG */
    public static final Block f_220835_ = log("stripped_mangrove_log");
    /** STRIPPED_CHERRY_LOG */
    public static final Block f_271326_ = log("stripped_cherry_log");
    /** OAK_WOOD */
    public static final Block f_50011_ = log("oak_wood");
    /** SPRUCE_WOOD */
    public static final Block f_50012_ = log("spruce_wood");
    /** BIRCH_WOOD */
    public static final Block f_50013_ = log("birch_wood");
    /** JUNGLE_WOOD */
    public static final Block f_50014_ = log("jungle_wood");
    /** ACACIA_WOOD */
    public static final Block f_50015_ = log("acacia_wood");
    /** DARK_OAK_WOOD */
    public static final Block f_50043_ = log("dark_oak_wood");
    /** MANGROVE_WOOD */
    public static final Block f_220836_ = log("mangrove_wood");
    /** CHERRY_WOOD */
    public static final Block f_271348_ = log("cherry_wood");
    /** STRIPPED_OAK_WOOD */
    public static final Block f_50044_ = log("stripped_oak_wood");
    /** STRIPPED_SPRUCE_WOOD */
    public static final Block f_50045_ = log("stripped_spruce_wood");
    /** STRIPPED_BIRCH_WOOD */
    public static final Block f_50046_ = log("stripped_birch_wood");
    /** STRIPPED_JUNGLE_WOOD */
    public static final Block f_50047_ = log("stripped_jungle_wood");
    /** STRIPPED_ACACIA_WOOD */
    public static final Block f_50048_ = log("stripped_acacia_wood");
    /** STRIPPED_DARK_OAK_WOOD */
    public static final Block f_50049_ = log("stripped_dark_oak_wood");
    /** STRIPPED_MANGROVE_WOOD */
    public static final Block f_220837_ = log("stripped_mangrove_wood");
    /** STRIPPED_CHERRY_WOOD */
    public static final Block f_271145_ = log("stripped_cherry_wood");

    public static final Block OAK_LEAVES = leaves("oak_leaves", "oak_sapling", true);
    public static final Block SPRUCE_LEAVES = leaves("spruce_leaves", "spruce_sapling", false);
    public static final Block BIRCH_LEAVES = leaves("birch_leaves", "birch_sapling", false);
    /**
     * Gets the same one-in-twenty sapling chance as the other leaves here. Minecraft's jungle
     * leaves drop a jungle sapling one time in forty.
     */
    public static final Block JUNGLE_LEAVES = leaves("jungle_leaves", "jungle_sapling", false);
    public static final Block ACACIA_LEAVES = leaves("acacia_leaves", "acacia_sapling", false);
    public static final Block DARK_OAK_LEAVES = leaves("dark_oak_leaves", "dark_oak_sapling", true);
    /**
     * Drops a propagule one time in twenty here. Minecraft's mangrove leaves drop no propagules
     * when broken without shears or Silk Touch, only sticks.
     */
    public static final Block MANGROVE_LEAVES = leaves("mangrove_leaves", "mangrove_propagule", false);
    public static final Block CHERRY_LEAVES = leaves("cherry_leaves", "cherry_sapling", false);

    public static final Block OAK_SAPLING = register("oak_sapling", new SaplingBlock(plant(), () -> f_49999_, () -> OAK_LEAVES));
    public static final Block SPRUCE_SAPLING = register("spruce_sapling", new SaplingBlock(plant(), () -> f_50000_, () -> SPRUCE_LEAVES));
    public static final Block BIRCH_SAPLING = register("birch_sapling", new SaplingBlock(plant(), () -> f_50001_, () -> BIRCH_LEAVES));
    public static final Block JUNGLE_SAPLING = register("jungle_sapling", new SaplingBlock(plant(), () -> f_50002_, () -> JUNGLE_LEAVES));
    public static final Block ACACIA_SAPLING = register("acacia_sapling", new SaplingBlock(plant(), () -> f_50003_, () -> ACACIA_LEAVES));
    public static final Block DARK_OAK_SAPLING = register("dark_oak_sapling", new SaplingBlock(plant(), () -> f_50004_, () -> DARK_OAK_LEAVES));
    public static final Block MANGROVE_PROPAGULE = register("mangrove_propagule", new SaplingBlock(plant(), () -> f_220832_, () -> MANGROVE_LEAVES));
    public static final Block CHERRY_SAPLING = register("cherry_sapling", new SaplingBlock(plant(), () -> f_271170_, () -> CHERRY_LEAVES));

    /** GRASS */
    public static final Block f_50034_ = register("grass", new Block(plant().replaceable().drops(Blocks::grassDrops)));
    /** FERN */
    public static final Block f_50035_ = register("fern", new Block(plant().replaceable().drops(Blocks::grassDrops)));
    /** TALL_GRASS */
    public static final Block f_50359_ = register("tall_grass", new Block(plant().replaceable().drops(Blocks::grassDrops)));
    /** LARGE_FERN */
    public static final Block f_50360_ = register("large_fern", new Block(plant().replaceable().drops(Blocks::grassDrops)));
    /** DEAD_BUSH */
    public static final Block f_50036_ = register("dead_bush", new Block(plant().replaceable()
            .drops((state, random) -> stacks(Items.f_42398_, random.nextInt(3)))));
    public static final Block DANDELION = register("dandelion", new Block(plant()));
    /** SNOW */
    public static final Block f_50125_ = register("snow", new Block(Block.Properties.of().noCollission().replaceable()
            .strength(0.1F).mapColor(MapColor.SNOW).dropsNothing()));
    /** SWEET_BERRY_BUSH */
    public static final Block f_50685_ = register("sweet_berry_bush", new Block(plant().drops((state, random) -> {
        int age = state.m_61143_(BlockStateProperties.AGE_3);
        return age < 2 ? new ArrayList<>() : stacks(Items.f_42780_, age == 3 ? 2 + random.nextInt(2) : 1 + random.nextInt(2));
    }), BlockStateProperties.AGE_3));

    /** WHEAT */
    public static final Block f_50092_ = register("wheat", new CropBlock(Block.Properties.of(), BlockStateProperties.AGE_7,
            () -> Items.f_42404_, () -> Items.f_42405_, 1, 1));
    /** CARROTS */
    public static final Block f_50249_ = register("carrots", new CropBlock(Block.Properties.of(), BlockStateProperties.AGE_7,
            () -> Items.f_42619_, () -> Items.f_42619_, 2, 5));
    /** POTATOES */
    public static final Block f_50250_ = register("potatoes", new CropBlock(Block.Properties.of(), BlockStateProperties.AGE_7,
            () -> Items.f_42620_, () -> Items.f_42620_, 2, 5));
    /** BEETROOTS */
    public static final Block f_50444_ = register("beetroots", new CropBlock(Block.Properties.of(), BlockStateProperties.AGE_3,
            () -> Items.f_42733_, () -> Items.f_42732_, 1, 1));
    /** FARMLAND */
    public static final Block f_50093_ = register("farmland", new Block(Block.Properties.of().strength(0.6F).mapColor(MapColor.DIRT)
            .shape(VoxelShape.box(0, 0, 0, 16, 15, 16)).dropsItem(() -> blockItem("dirt"))));
    /** DIRT_PATH */
    public static final Block f_152481_ = register("dirt_path", new Block(Block.Properties.of().strength(0.65F).mapColor(MapColor.DIRT)
            .shape(VoxelShape.box(0, 0, 0, 16, 15, 16)).dropsItem(() -> blockItem("dirt"))));

    /** TORCH */
    public static final Block f_50081_ = register("torch", new Block(torch(14).needsSupport()));
    /** WALL_TORCH */
    public static final Block f_50082_ = register("wall_torch", new WallTorchBlock(torch(14).dropsItem(() -> f_50081_.m_5456_())));
    /** SOUL_TORCH */
    public static final Block f_50139_ = register("soul_torch", new Block(torch(10).needsSupport()));
    /** SOUL_WALL_TORCH */
    public static final Block f_50140_ = register("soul_wall_torch", new WallTorchBlock(torch(10).dropsItem(() -> f_50139_.m_5456_())));

    /** CHEST */
    public static final Block f_50087_ = register("chest", new ChestBlock(wood(2.5F)));
    /** TRAPPED_CHEST */
    public static final Block f_50325_ = register("trapped_chest", new ChestBlock(wood(2.5F)));
    /** FURNACE */
    public static final Block f_50094_ = register("furnace", new FurnaceBlock(stone(3.5F)));
    /** SMOKER */
    public static final Block f_50619_ = register("smoker", new SmokerBlock(stone(3.5F)));
    public static final Block RED_BED = register("red_bed", new BedBlock(Block.Properties.of().mapColor(MapColor.COLOR_RED)));
    public static final Block WHITE_BANNER = register("white_banner", new BannerBlock(Block.Properties.of().noCollission().mapColor(MapColor.WOOL)));
    public static final Block RED_BANNER = register("red_banner", new BannerBlock(Block.Properties.of().noCollission().mapColor(MapColor.COLOR_RED)));
    public static final Block CRAFTING_TABLE = register("crafting_table", new Block(wood(2.5F)));
    public static final Block HAY_BLOCK = register("hay_block", new RotatedPillarBlock(Block.Properties.of().strength(0.5F).mapColor(MapColor.COLOR_ORANGE)));
    public static final Block DRIED_KELP_BLOCK = register("dried_kelp_block", new Block(Block.Properties.of().strength(0.5F).mapColor(MapColor.PLANT)));
    /**
     * Drops the melon block itself through the default item drop. In Minecraft a melon broken
     * without Silk Touch drops three to seven melon slices instead.
     */
    public static final Block MELON = register("melon", new Block(Block.Properties.of().strength(1.0F).mapColor(MapColor.PLANT)));
    public static final Block PUMPKIN = register("pumpkin", new Block(Block.Properties.of().strength(1.0F).mapColor(MapColor.COLOR_ORANGE)));
    /**
     * Has no soil rule, so canSurvive is always true. A Minecraft cactus breaks unless it stands
     * on sand or cactus with no solid block beside it.
     */
    public static final Block CACTUS = register("cactus", new Block(Block.Properties.of().strength(0.4F).mapColor(MapColor.PLANT)
            .shape(VoxelShape.box(1, 0, 1, 15, 15, 15))));
    /**
     * A fixed two-pixel sheet in the middle of the x axis, running along z, whatever its
     * neighbours. A Minecraft glass pane takes its shape from the panes and blocks it connects to.
     */
    public static final Block GLASS_PANE = register("glass_pane", new Block(Block.Properties.of().strength(0.3F)
            .shape(VoxelShape.box(7, 0, 0, 9, 16, 16)).dropsNothing()));
    public static final Block ANVIL = register("anvil", new HorizontalDirectionalBlock(stone(5.0F).mapColor(MapColor.METAL)));
    public static final Block BELL = register("bell", new Block(stone(5.0F).mapColor(MapColor.METAL)));
    public static final Block TRIPWIRE_HOOK = register("tripwire_hook", new HorizontalDirectionalBlock(Block.Properties.of().noCollission().strength(0.0F)));
    public static final Block KELP = register("kelp", new Block(Block.Properties.of().noCollission().strength(0.0F).mapColor(MapColor.WATER)));
    /**
     * Through plant() this needs grass, dirt, coarse dirt or farmland below and drops just itself.
     * Minecraft's nether wart grows only on soul sand and drops two to four warts when fully
     * grown.
     */
    public static final Block NETHER_WART = register("nether_wart", new Block(plant().mapColor(MapColor.COLOR_RED), BlockStateProperties.AGE_3));
    public static final Block PUMPKIN_STEM = register("pumpkin_stem", new CropBlock(Block.Properties.of(), BlockStateProperties.AGE_7,
            () -> Items.f_42577_, () -> Items.f_42577_, 1, 3));
    public static final Block MELON_STEM = register("melon_stem", new CropBlock(Block.Properties.of(), BlockStateProperties.AGE_7,
            () -> Items.f_42578_, () -> Items.f_42578_, 1, 3));
    /** WHITE_WOOL */
    public static final Block f_50041_ = wool("white_wool");
    public static final Block ORANGE_WOOL = wool("orange_wool");
    public static final Block MAGENTA_WOOL = wool("magenta_wool");
    public static final Block LIGHT_BLUE_WOOL = wool("light_blue_wool");
    public static final Block YELLOW_WOOL = wool("yellow_wool");
    public static final Block LIME_WOOL = wool("lime_wool");
    public static final Block PINK_WOOL = wool("pink_wool");
    public static final Block GRAY_WOOL = wool("gray_wool");
    public static final Block LIGHT_GRAY_WOOL = wool("light_gray_wool");
    public static final Block CYAN_WOOL = wool("cyan_wool");
    public static final Block PURPLE_WOOL = wool("purple_wool");
    public static final Block BLUE_WOOL = wool("blue_wool");
    public static final Block BROWN_WOOL = wool("brown_wool");
    public static final Block GREEN_WOOL = wool("green_wool");
    public static final Block RED_WOOL = wool("red_wool");
    public static final Block BLACK_WOOL = wool("black_wool");
    /** END_PORTAL_FRAME */
    public static final Block f_50258_ = register("end_portal_frame", new HorizontalDirectionalBlock(stone(-1.0F)
            .shape(VoxelShape.box(0, 0, 0, 16, 13, 16)).dropsNothing()));
    /** BARRIER */
    public static final Block f_50375_ = register("barrier", new Block(stone(-1.0F).mapColor(MapColor.NONE).dropsNothing()));

    private static Block.Properties stone(float hardness) {
        return Block.Properties.of().strength(hardness).mapColor(MapColor.STONE);
    }

    private static Block.Properties wood(float hardness) {
        return Block.Properties.of().strength(hardness).mapColor(MapColor.WOOD);
    }

    /**
     * Every plant() block shares Block's one soil check. So the dead bush here cannot stand on
     * sand or terracotta, as it can in Minecraft.
     */
    private static Block.Properties plant() {
        return Block.Properties.of().plant().mapColor(MapColor.PLANT);
    }

    private static Block.Properties torch(int light) {
        return Block.Properties.of().noCollission().strength(0.0F).lightLevel(light).mapColor(MapColor.NONE);
    }

    private static Block log(String id) {
        return register(id, new RotatedPillarBlock(wood(2.0F)));
    }

    /**
     * Every wool gets the one WOOL map colour. In Minecraft each wool takes the map colour of its
     * dye, such as COLOR_ORANGE for orange wool, and white wool uses SNOW.
     */
    private static Block wool(String id) {
        return register(id, new Block(Block.Properties.of().strength(0.8F).mapColor(MapColor.WOOL)));
    }

    /** Leaves: a sapling one time in twenty, sticks one time in fifty, and apples from oak one time in two hundred. */
    private static Block leaves(String id, String sapling, boolean apples) {
        return register(id, new Block(Block.Properties.of().strength(0.2F).mapColor(MapColor.PLANT).drops((state, random) -> {
            List<ItemStack> drops = new ArrayList<>();
            if (random.nextInt(20) == 0) drops.add(new ItemStack(blockItem(sapling)));
            if (random.nextInt(50) == 0) drops.add(new ItemStack(Items.f_42398_, 1 + random.nextInt(2)));
            if (apples && random.nextInt(200) == 0) drops.add(new ItemStack(Items.f_42410_));
            return drops;
        })));
    }

    private static List<ItemStack> grassDrops(net.minecraft.world.level.block.state.BlockState state, java.util.Random random) {
        return random.nextInt(8) == 0 ? stacks(Items.f_42404_, 1) : new ArrayList<>();
    }

    private static List<ItemStack> stacks(Item item, int count) {
        List<ItemStack> list = new ArrayList<>();
        if (count > 0) list.add(new ItemStack(item, count));
        return list;
    }

    /** The item of the block with this id. */
    private static Item blockItem(String id) {
        return byId(new ResourceLocation("minecraft", id)).m_5456_();
    }

    private static <B extends Block> B register(String id, B block) {
        block.id = new ResourceLocation("minecraft", id);
        Block.ALL.add(block);
        return HostRegistry.BLOCKS.register(id, block);
    }

    /** The block with this id, AIR for unknown ids. */
    public static Block byId(ResourceLocation id) {
        Block block = HostRegistry.BLOCKS.getValue(id);
        return block == null ? f_50016_ : block;
    }
}
