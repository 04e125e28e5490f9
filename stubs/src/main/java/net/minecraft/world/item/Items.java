// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.Items, only what the mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;
import standin.HostRegistry;

/**
 * The vanilla items the mod names, each under its minecraft: id with its stack size, durability
 * and (for block items) its block id; plus block items for the other blocks the mod names, so
 * those blocks drop something when broken.
 */
public class Items {
    private static final Map<ResourceLocation, Item> BY_BLOCK_ID = new HashMap<>();

    /** air */
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    /** acacia_sapling */
    public static final Item f_41827_ = register("acacia_sapling", block("acacia_sapling"));
    /** andesite */
    public static final Item f_42170_ = register("andesite", block("andesite"));
    /** anvil */
    public static final Item f_42146_ = register("anvil", block("anvil"));
    /** apple */
    public static final Item f_42410_ = register("apple", new Item(new Item.Properties().food(4)));
    /** arrow */
    public static final Item f_42412_ = register("arrow", new Item(new Item.Properties()));
    /** baked_potato */
    public static final Item f_42674_ = register("baked_potato", new Item(new Item.Properties().food(5)));
    /** barrier */
    public static final Item f_42127_ = register("barrier", block("barrier"));
    /** beef */
    public static final Item f_42579_ = register("beef", new Item(new Item.Properties().food(3)));
    /** beetroot */
    public static final Item f_42732_ = register("beetroot", new Item(new Item.Properties().food(1)));
    /** beetroot_seeds */
    public static final Item f_42733_ = register("beetroot_seeds", new ItemNameBlockItem(block2("beetroots"), new Item.Properties()));
    /** bell */
    public static final Item f_42777_ = register("bell", block("bell"));
    /** birch_sapling */
    public static final Item f_42801_ = register("birch_sapling", block("birch_sapling"));
    /** black_dye */
    public static final Item f_42498_ = register("black_dye", new Item(new Item.Properties()));
    /** black_wool */
    public static final Item f_41938_ = register("black_wool", block("black_wool"));
    /** blue_dye */
    public static final Item f_42494_ = register("blue_dye", new Item(new Item.Properties()));
    /** blue_wool */
    public static final Item f_41934_ = register("blue_wool", block("blue_wool"));
    /** book */
    public static final Item f_42517_ = register("book", new Item(new Item.Properties()));
    /** bow */
    public static final Item f_42411_ = register("bow", new BowItem(new Item.Properties().durability(384)));
    /** bread */
    public static final Item f_42406_ = register("bread", new Item(new Item.Properties().food(5)));
    /** brown_dye */
    public static final Item f_42495_ = register("brown_dye", new Item(new Item.Properties()));
    /** brown_wool */
    public static final Item f_41935_ = register("brown_wool", block("brown_wool"));
    /** bucket */
    public static final Item f_42446_ = register("bucket", new Item(new Item.Properties().m_41487_(16)));
    /** cactus */
    public static final Item f_41982_ = register("cactus", block("cactus"));
    /** carrot */
    public static final Item f_42619_ = register("carrot", new ItemNameBlockItem(block2("carrots"), new Item.Properties().food(3)));
    /** chainmail_boots */
    public static final Item f_42467_ = register("chainmail_boots", new ArmorItem(ArmorMaterials.CHAIN, ArmorItem.Type.BOOTS, new Item.Properties()));
    /** chainmail_chestplate */
    public static final Item f_42465_ = register("chainmail_chestplate", new ArmorItem(ArmorMaterials.CHAIN, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    /** chainmail_helmet */
    public static final Item f_42464_ = register("chainmail_helmet", new ArmorItem(ArmorMaterials.CHAIN, ArmorItem.Type.HELMET, new Item.Properties()));
    /** chainmail_leggings */
    public static final Item f_42466_ = register("chainmail_leggings", new ArmorItem(ArmorMaterials.CHAIN, ArmorItem.Type.LEGGINGS, new Item.Properties()));
    /** cherry_sapling */
    public static final Item f_271375_ = register("cherry_sapling", block("cherry_sapling"));
    /** chest */
    public static final Item f_42009_ = register("chest", block("chest"));
    /** chicken */
    public static final Item f_42581_ = register("chicken", new Item(new Item.Properties().food(2)));
    /** clay_ball */
    public static final Item f_42461_ = register("clay_ball", new Item(new Item.Properties()));
    /** clock */
    public static final Item f_42524_ = register("clock", new Item(new Item.Properties()));
    /** coal */
    public static final Item f_42413_ = register("coal", new Item(new Item.Properties()));
    /** cobblestone */
    public static final Item f_42594_ = register("cobblestone", block("cobblestone"));
    /** cod */
    public static final Item f_42526_ = register("cod", new Item(new Item.Properties().food(2)));
    /** compass */
    public static final Item f_42522_ = register("compass", new Item(new Item.Properties()));
    /** cooked_beef */
    public static final Item f_42580_ = register("cooked_beef", new Item(new Item.Properties().food(8)));
    /** cooked_chicken */
    public static final Item f_42582_ = register("cooked_chicken", new Item(new Item.Properties().food(6)));
    /** cooked_cod */
    public static final Item f_42530_ = register("cooked_cod", new Item(new Item.Properties().food(5)));
    /** cooked_mutton */
    public static final Item f_42659_ = register("cooked_mutton", new Item(new Item.Properties().food(6)));
    /** cooked_porkchop */
    public static final Item f_42486_ = register("cooked_porkchop", new Item(new Item.Properties().food(8)));
    /** cooked_rabbit */
    public static final Item f_42698_ = register("cooked_rabbit", new Item(new Item.Properties().food(5)));
    /** cooked_salmon */
    public static final Item f_42531_ = register("cooked_salmon", new Item(new Item.Properties().food(6)));
    /** crafting_table */
    public static final Item f_41960_ = register("crafting_table", block("crafting_table"));
    /** crossbow */
    public static final Item f_42717_ = register("crossbow", new CrossbowItem(new Item.Properties().durability(465)));
    /** cyan_dye */
    public static final Item f_42492_ = register("cyan_dye", new Item(new Item.Properties()));
    /** cyan_wool */
    public static final Item f_41932_ = register("cyan_wool", block("cyan_wool"));
    /** dandelion */
    public static final Item f_41939_ = register("dandelion", block("dandelion"));
    /** dark_oak_sapling */
    public static final Item f_41828_ = register("dark_oak_sapling", block("dark_oak_sapling"));
    /** deepslate */
    public static final Item f_151034_ = register("deepslate", block("deepslate"));
    /** diamond */
    public static final Item f_42415_ = register("diamond", new Item(new Item.Properties()));
    /** diamond_boots */
    public static final Item f_42475_ = register("diamond_boots", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.BOOTS, new Item.Properties()));
    /** diamond_chestplate */
    public static final Item f_42473_ = register("diamond_chestplate", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    /** diamond_helmet */
    public static final Item f_42472_ = register("diamond_helmet", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.HELMET, new Item.Properties()));
    /** diamond_horse_armor */
    public static final Item f_42653_ = register("diamond_horse_armor", new HorseArmorItem(11, new Item.Properties().m_41487_(1)));
    /** diamond_leggings */
    public static final Item f_42474_ = register("diamond_leggings", new ArmorItem(ArmorMaterials.DIAMOND, ArmorItem.Type.LEGGINGS, new Item.Properties()));
    /** diamond_ore */
    public static final Item f_42010_ = register("diamond_ore", block("diamond_ore"));
    /** diorite */
    public static final Item f_42064_ = register("diorite", block("diorite"));
    /** dried_kelp */
    public static final Item f_42576_ = register("dried_kelp", new Item(new Item.Properties().food(1)));
    /** dried_kelp_block */
    public static final Item f_42515_ = register("dried_kelp_block", block("dried_kelp_block"));
    /** egg */
    public static final Item f_42521_ = register("egg", new Item(new Item.Properties().m_41487_(16)));
    /** emerald */
    public static final Item f_42616_ = register("emerald", new Item(new Item.Properties()));
    /** enchanted_book */
    public static final Item f_42690_ = register("enchanted_book", new Item(new Item.Properties().m_41487_(1)));
    /** feather */
    public static final Item f_42402_ = register("feather", new Item(new Item.Properties()));
    /** fishing_rod */
    public static final Item f_42523_ = register("fishing_rod", new FishingRodItem(new Item.Properties().durability(64)));
    /** flint */
    public static final Item f_42484_ = register("flint", new Item(new Item.Properties()));
    /** furnace */
    public static final Item f_41962_ = register("furnace", block("furnace"));
    /** glass_bottle */
    public static final Item f_42590_ = register("glass_bottle", new Item(new Item.Properties()));
    /** glass_pane */
    public static final Item f_42027_ = register("glass_pane", block("glass_pane"));
    /** glistering_melon_slice */
    public static final Item f_42546_ = register("glistering_melon_slice", new Item(new Item.Properties()));
    /** golden_apple */
    public static final Item f_42436_ = register("golden_apple", new Item(new Item.Properties().food(4)));
    /** golden_carrot */
    public static final Item f_42677_ = register("golden_carrot", new Item(new Item.Properties().food(6)));
    /** golden_helmet */
    public static final Item f_42476_ = register("golden_helmet", new ArmorItem(ArmorMaterials.GOLD, ArmorItem.Type.HELMET, new Item.Properties()));
    /** golden_sword */
    public static final Item f_42430_ = register("golden_sword", new SwordItem(Tiers.GOLD, 3, -2.4F, new Item.Properties()));
    /** gold_ingot */
    public static final Item f_42417_ = register("gold_ingot", new Item(new Item.Properties()));
    /** granite */
    public static final Item f_41958_ = register("granite", block("granite"));
    /** gray_dye */
    public static final Item f_42490_ = register("gray_dye", new Item(new Item.Properties()));
    /** gray_wool */
    public static final Item f_41877_ = register("gray_wool", block("gray_wool"));
    /** green_dye */
    public static final Item f_42496_ = register("green_dye", new Item(new Item.Properties()));
    /** green_wool */
    public static final Item f_41936_ = register("green_wool", block("green_wool"));
    /** hay_block */
    public static final Item f_42129_ = register("hay_block", block("hay_block"));
    /** heart_of_the_sea */
    public static final Item f_42716_ = register("heart_of_the_sea", new Item(new Item.Properties()));
    /** ink_sac */
    public static final Item f_42532_ = register("ink_sac", new Item(new Item.Properties()));
    /** iron_axe */
    public static final Item f_42386_ = register("iron_axe", new AxeItem(Tiers.IRON, 6, -3.1F, new Item.Properties()));
    /** iron_boots */
    public static final Item f_42471_ = register("iron_boots", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.BOOTS, new Item.Properties()));
    /** iron_chestplate */
    public static final Item f_42469_ = register("iron_chestplate", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    /** iron_helmet */
    public static final Item f_42468_ = register("iron_helmet", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.HELMET, new Item.Properties()));
    /** iron_hoe */
    public static final Item f_42387_ = register("iron_hoe", new HoeItem(Tiers.IRON, -2, -1.0F, new Item.Properties()));
    /** iron_horse_armor */
    public static final Item f_42651_ = register("iron_horse_armor", new HorseArmorItem(5, new Item.Properties().m_41487_(1)));
    /** iron_ingot */
    public static final Item f_42416_ = register("iron_ingot", new Item(new Item.Properties()));
    /** iron_leggings */
    public static final Item f_42470_ = register("iron_leggings", new ArmorItem(ArmorMaterials.IRON, ArmorItem.Type.LEGGINGS, new Item.Properties()));
    /** iron_pickaxe */
    public static final Item f_42385_ = register("iron_pickaxe", new PickaxeItem(Tiers.IRON, 1, -2.8F, new Item.Properties()));
    /** iron_sword */
    public static final Item f_42383_ = register("iron_sword", new SwordItem(Tiers.IRON, 3, -2.4F, new Item.Properties()));
    /** jungle_sapling */
    public static final Item f_41826_ = register("jungle_sapling", block("jungle_sapling"));
    /** kelp */
    public static final Item f_41910_ = register("kelp", block("kelp"));
    /** lava_bucket */
    public static final Item f_42448_ = register("lava_bucket", new Item(new Item.Properties().m_41487_(1)));
    /** lead */
    public static final Item f_42655_ = register("lead", new Item(new Item.Properties()));
    /** leather */
    public static final Item f_42454_ = register("leather", new Item(new Item.Properties()));
    /** leather_boots */
    public static final Item f_42463_ = register("leather_boots", new DyeableArmorItem(ArmorMaterials.LEATHER, ArmorItem.Type.BOOTS, new Item.Properties()));
    /** leather_horse_armor */
    public static final Item f_42654_ = register("leather_horse_armor", new DyeableHorseArmorItem(3, new Item.Properties().m_41487_(1)));
    /** light_blue_dye */
    public static final Item f_42538_ = register("light_blue_dye", new Item(new Item.Properties()));
    /** light_blue_wool */
    public static final Item f_41873_ = register("light_blue_wool", block("light_blue_wool"));
    /** light_gray_dye */
    public static final Item f_42491_ = register("light_gray_dye", new Item(new Item.Properties()));
    /** light_gray_wool */
    public static final Item f_41878_ = register("light_gray_wool", block("light_gray_wool"));
    /** lime_dye */
    public static final Item f_42540_ = register("lime_dye", new Item(new Item.Properties()));
    /** lime_wool */
    public static final Item f_41875_ = register("lime_wool", block("lime_wool"));
    /** magenta_dye */
    public static final Item f_42537_ = register("magenta_dye", new Item(new Item.Properties()));
    /** magenta_wool */
    public static final Item f_41872_ = register("magenta_wool", block("magenta_wool"));
    /** mangrove_propagule */
    public static final Item f_220175_ = register("mangrove_propagule", block("mangrove_propagule"));
    /** map */
    public static final Item f_42676_ = register("map", new Item(new Item.Properties()));
    /** melon */
    public static final Item f_42028_ = register("melon", block("melon"));
    /** melon_seeds */
    public static final Item f_42578_ = register("melon_seeds", new ItemNameBlockItem(block2("melon_stem"), new Item.Properties()));
    /** milk_bucket */
    public static final Item f_42455_ = register("milk_bucket", new Item(new Item.Properties().m_41487_(1)) {
        // Vanilla milk buckets also clear the drinker's effects and hand back an empty bucket when
        // finished; this stub gives only the drinking animation.
        @Override
        public UseAnim getUseAnimation(ItemStack stack) {
            return UseAnim.DRINK;
        }
    });
    /** minecart */
    public static final Item f_42449_ = register("minecart", new Item(new Item.Properties().m_41487_(1)));
    /** mutton */
    public static final Item f_42658_ = register("mutton", new Item(new Item.Properties().food(2)));
    /** name_tag */
    public static final Item f_42656_ = register("name_tag", new Item(new Item.Properties()));
    /** netherite_boots */
    public static final Item f_42483_ = register("netherite_boots", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.BOOTS, new Item.Properties()));
    /** netherite_chestplate */
    public static final Item f_42481_ = register("netherite_chestplate", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.CHESTPLATE, new Item.Properties()));
    /** netherite_helmet */
    public static final Item f_42480_ = register("netherite_helmet", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.HELMET, new Item.Properties()));
    /** netherite_leggings */
    public static final Item f_42482_ = register("netherite_leggings", new ArmorItem(ArmorMaterials.NETHERITE, ArmorItem.Type.LEGGINGS, new Item.Properties()));
    /** netherite_sword */
    public static final Item f_42393_ = register("netherite_sword", new SwordItem(Tiers.NETHERITE, 3, -2.4F, new Item.Properties()));
    /** nether_star */
    public static final Item f_42686_ = register("nether_star", new Item(new Item.Properties()));
    /** nether_wart */
    public static final Item f_42588_ = register("nether_wart", new ItemNameBlockItem(block2("nether_wart"), new Item.Properties()));
    /** oak_leaves */
    public static final Item f_41896_ = register("oak_leaves", block("oak_leaves"));
    /** oak_log */
    public static final Item f_41837_ = register("oak_log", block("oak_log"));
    /** oak_sapling */
    public static final Item f_42799_ = register("oak_sapling", block("oak_sapling"));
    /** orange_dye */
    public static final Item f_42536_ = register("orange_dye", new Item(new Item.Properties()));
    /** orange_wool */
    public static final Item f_41871_ = register("orange_wool", block("orange_wool"));
    /** paper */
    public static final Item f_42516_ = register("paper", new Item(new Item.Properties()));
    /** pink_dye */
    public static final Item f_42489_ = register("pink_dye", new Item(new Item.Properties()));
    /** pink_wool */
    public static final Item f_41876_ = register("pink_wool", block("pink_wool"));
    /** porkchop */
    public static final Item f_42485_ = register("porkchop", new Item(new Item.Properties().food(3)));
    /** potato */
    public static final Item f_42620_ = register("potato", new ItemNameBlockItem(block2("potatoes"), new Item.Properties().food(1)));
    /** pufferfish */
    public static final Item f_42529_ = register("pufferfish", new Item(new Item.Properties().food(1)));
    /** pumpkin */
    public static final Item f_42046_ = register("pumpkin", block("pumpkin"));
    /** pumpkin_seeds */
    public static final Item f_42577_ = register("pumpkin_seeds", new ItemNameBlockItem(block2("pumpkin_stem"), new Item.Properties()));
    /** purple_dye */
    public static final Item f_42493_ = register("purple_dye", new Item(new Item.Properties()));
    /** purple_wool */
    public static final Item f_41933_ = register("purple_wool", block("purple_wool"));
    /** quartz */
    public static final Item f_42692_ = register("quartz", new Item(new Item.Properties()));
    /** rabbit */
    public static final Item f_42697_ = register("rabbit", new Item(new Item.Properties().food(3)));
    /** rabbit_foot */
    public static final Item f_42648_ = register("rabbit_foot", new Item(new Item.Properties()));
    /** rabbit_hide */
    public static final Item f_42649_ = register("rabbit_hide", new Item(new Item.Properties()));
    /** red_banner */
    public static final Item f_42727_ = register("red_banner", new BannerItem(block2("red_banner", "red_wall_banner"), DyeColor.RED, new Item.Properties().m_41487_(16)));
    /** red_bed */
    public static final Item f_42570_ = register("red_bed", new BlockItem(block2("red_bed"), new Item.Properties().m_41487_(1)));
    /** red_dye */
    public static final Item f_42497_ = register("red_dye", new Item(new Item.Properties()));
    /** red_wool */
    public static final Item f_41937_ = register("red_wool", block("red_wool"));
    /** rotten_flesh */
    public static final Item f_42583_ = register("rotten_flesh", new Item(new Item.Properties().food(4)));
    /** saddle */
    public static final Item f_42450_ = register("saddle", new Item(new Item.Properties().m_41487_(1)));
    /** salmon */
    public static final Item f_42527_ = register("salmon", new Item(new Item.Properties().food(2)));
    /** scute */
    public static final Item f_42355_ = register("scute", new Item(new Item.Properties()));
    /** shears */
    public static final Item f_42574_ = register("shears", new Item(new Item.Properties().durability(238)));
    /** shield */
    public static final Item f_42740_ = register("shield", new ShieldItem(new Item.Properties().durability(336)));
    /** slime_ball */
    public static final Item f_42518_ = register("slime_ball", new Item(new Item.Properties()));
    /** smoker */
    public static final Item f_42769_ = register("smoker", block("smoker"));
    /** spectral_arrow */
    public static final Item f_42737_ = register("spectral_arrow", new Item(new Item.Properties()));
    /** spruce_sapling */
    public static final Item f_42800_ = register("spruce_sapling", block("spruce_sapling"));
    /** spyglass */
    public static final Item f_151059_ = register("spyglass", new Item(new Item.Properties().m_41487_(1)));
    /** stick */
    public static final Item f_42398_ = register("stick", new Item(new Item.Properties()));
    /** stone */
    public static final Item f_41905_ = register("stone", block("stone"));
    /** stone_axe */
    public static final Item f_42428_ = register("stone_axe", new AxeItem(Tiers.STONE, 7, -3.2F, new Item.Properties()));
    /** stone_sword */
    public static final Item f_42425_ = register("stone_sword", new SwordItem(Tiers.STONE, 3, -2.4F, new Item.Properties()));
    /** string */
    public static final Item f_42401_ = register("string", new Item(new Item.Properties()));
    /** sugar */
    public static final Item f_42501_ = register("sugar", new Item(new Item.Properties()));
    /** sweet_berries */
    public static final Item f_42780_ = register("sweet_berries", new ItemNameBlockItem(block2("sweet_berry_bush"), new Item.Properties().food(2)));
    /** torch */
    public static final Item f_42000_ = register("torch", block("torch", "wall_torch"));
    /** totem_of_undying */
    public static final Item f_42747_ = register("totem_of_undying", new Item(new Item.Properties().m_41487_(1)));
    /** tripwire_hook */
    public static final Item f_42109_ = register("tripwire_hook", block("tripwire_hook"));
    /** tropical_fish */
    public static final Item f_42528_ = register("tropical_fish", new Item(new Item.Properties().food(1)));
    /** water_bucket */
    public static final Item f_42447_ = register("water_bucket", new Item(new Item.Properties().m_41487_(1)));
    /** wheat */
    public static final Item f_42405_ = register("wheat", new Item(new Item.Properties()));
    /** wheat_seeds */
    public static final Item f_42404_ = register("wheat_seeds", new ItemNameBlockItem(block2("wheat"), new Item.Properties()));
    /** white_banner */
    public static final Item f_42660_ = register("white_banner", new BannerItem(block2("white_banner", "white_wall_banner"), DyeColor.WHITE, new Item.Properties().m_41487_(16)));
    /** white_dye */
    public static final Item f_42535_ = register("white_dye", new Item(new Item.Properties()));
    /** white_wool */
    public static final Item f_41870_ = register("white_wool", block("white_wool"));
    /** writable_book */
    public static final Item f_42614_ = register("writable_book", new Item(new Item.Properties().m_41487_(1)));
    /** yellow_dye */
    public static final Item f_42539_ = register("yellow_dye", new Item(new Item.Properties()));
    /** yellow_wool */
    public static final Item f_41874_ = register("yellow_wool", block("yellow_wool"));

    static {
        // Vanilla exposes each of these as an Items constant; here they are only registered, so
        // they can be reached by id or through byBlock, not by field.
        register("acacia_log", block("acacia_log"));
        register("acacia_wood", block("acacia_wood"));
        register("birch_log", block("birch_log"));
        register("birch_wood", block("birch_wood"));
        register("cherry_log", block("cherry_log"));
        register("cherry_wood", block("cherry_wood"));
        register("coarse_dirt", block("coarse_dirt"));
        register("cobbled_deepslate", block("cobbled_deepslate"));
        register("dark_oak_fence", block("dark_oak_fence"));
        register("dark_oak_log", block("dark_oak_log"));
        register("dark_oak_planks", block("dark_oak_planks"));
        register("dark_oak_trapdoor", block("dark_oak_trapdoor"));
        register("dark_oak_wood", block("dark_oak_wood"));
        register("dirt", block("dirt"));
        register("dirt_path", block("dirt_path"));
        register("farmland", block("farmland"));
        register("grass_block", block("grass_block"));
        register("jungle_log", block("jungle_log"));
        register("jungle_wood", block("jungle_wood"));
        register("mangrove_log", block("mangrove_log"));
        register("mangrove_wood", block("mangrove_wood"));
        register("netherrack", block("netherrack"));
        register("oak_planks", block("oak_planks"));
        register("oak_wood", block("oak_wood"));
        register("polished_blackstone", block("polished_blackstone"));
        register("spruce_log", block("spruce_log"));
        register("spruce_planks", block("spruce_planks"));
        register("spruce_slab", block("spruce_slab"));
        register("spruce_wood", block("spruce_wood"));
        register("stripped_acacia_log", block("stripped_acacia_log"));
        register("stripped_acacia_wood", block("stripped_acacia_wood"));
        register("stripped_birch_log", block("stripped_birch_log"));
        register("stripped_birch_wood", block("stripped_birch_wood"));
        register("stripped_cherry_log", block("stripped_cherry_log"));
        register("stripped_cherry_wood", block("stripped_cherry_wood"));
        register("stripped_dark_oak_log", block("stripped_dark_oak_log"));
        register("stripped_dark_oak_wood", block("stripped_dark_oak_wood"));
        register("stripped_jungle_log", block("stripped_jungle_log"));
        register("stripped_jungle_wood", block("stripped_jungle_wood"));
        register("stripped_mangrove_log", block("stripped_mangrove_log"));
        register("stripped_mangrove_wood", block("stripped_mangrove_wood"));
        register("stripped_oak_log", block("stripped_oak_log"));
        register("stripped_oak_wood", block("stripped_oak_wood"));
        register("stripped_spruce_log", block("stripped_spruce_log"));
        register("stripped_spruce_wood", block("stripped_spruce_wood"));
        register("trapped_chest", block("trapped_chest"));
        register("snow", block("snow"));
        register("dead_bush", block("dead_bush"));
        register("fern", block("fern"));
        register("grass", block("grass"));
        register("large_fern", block("large_fern"));
        register("tall_grass", block("tall_grass"));
        register("end_portal_frame", block("end_portal_frame"));
        register("bedrock", block("bedrock"));
        register("oak_fence", block("oak_fence"));
        register("oak_fence_gate", block("oak_fence_gate"));
        register("oak_door", block("oak_door"));
        register("spruce_leaves", block("spruce_leaves"));
        register("birch_leaves", block("birch_leaves"));
        register("jungle_leaves", block("jungle_leaves"));
        register("acacia_leaves", block("acacia_leaves"));
        register("dark_oak_leaves", block("dark_oak_leaves"));
        register("mangrove_leaves", block("mangrove_leaves"));
        register("cherry_leaves", block("cherry_leaves"));
        register("soul_torch", block("soul_torch", "soul_wall_torch"));
    }

    private static Item register(String path, Item item) {
        ResourceLocation id = new ResourceLocation("minecraft", path);
        HostRegistry.ITEMS.register(id, item);
        if (item instanceof BlockItem blockItem) {
            for (ResourceLocation blockId : blockItem.blockIds()) {
                BY_BLOCK_ID.putIfAbsent(blockId, item);
            }
        }
        return item;
    }

    /**
     * BlockItem places only the first id, so a later id (the wall torch, the wall banner) just
     * maps back to the item for drops; vanilla's standing-and-wall items place that wall block
     * when a side face is clicked.
     */
    private static BlockItem block(String... blockIds) {
        return new BlockItem(block2(blockIds), new Item.Properties());
    }

    private static ResourceLocation[] block2(String... blockIds) {
        ResourceLocation[] ids = new ResourceLocation[blockIds.length];
        for (int i = 0; i < blockIds.length; i++) {
            ids[i] = new ResourceLocation("minecraft", blockIds[i]);
        }
        return ids;
    }

    /** The block item of a block (found by the block's registry id), or null. */
    @Nullable
    static Item byBlock(Block block) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(block);
        return id == null ? null : BY_BLOCK_ID.get(id);
    }
}
