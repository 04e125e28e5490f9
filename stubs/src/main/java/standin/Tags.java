// Stand-in host glue: tag membership (fixed vanilla tags, mod tags from data/<ns>/tags/... on the classpath).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class Tags {
    private static final String[] WOODS = {"oak", "spruce", "birch", "jungle", "acacia", "dark_oak", "mangrove", "cherry"};
    private static final String[] COLORS = {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
        "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"};
    private static final String[] TOOL_TIERS = {"wooden", "stone", "iron", "golden", "diamond", "netherite"};

    /** Vanilla tag contents by "registry|tag", e.g. "minecraft:block|minecraft:logs". */
    private static final Map<String, Set<String>> VANILLA = new HashMap<>();
    private static final Map<String, Set<ResourceLocation>> RESOLVED = new HashMap<>();

    static {
        List<String> logs = new ArrayList<>();
        for (String w : WOODS) {
            logs.add(w + "_log");
            logs.add(w + "_wood");
            logs.add("stripped_" + w + "_log");
            logs.add("stripped_" + w + "_wood");
        }
        for (String w : new String[] {"crimson", "warped"}) {
            logs.add(w + "_stem");
            logs.add(w + "_hyphae");
            logs.add("stripped_" + w + "_stem");
            logs.add("stripped_" + w + "_hyphae");
        }
        List<String> leaves = new ArrayList<>();
        for (String w : WOODS) leaves.add(w + "_leaves");
        leaves.add("azalea_leaves");
        leaves.add("flowering_azalea_leaves");
        List<String> planks = new ArrayList<>();
        for (String w : WOODS) planks.add(w + "_planks");
        planks.add("crimson_planks");
        planks.add("warped_planks");
        planks.add("bamboo_planks");
        List<String> beds = new ArrayList<>();
        for (String c : COLORS) beds.add(c + "_bed");
        List<String> saplings = List.of("oak_sapling", "spruce_sapling", "birch_sapling", "jungle_sapling",
                "acacia_sapling", "dark_oak_sapling", "azalea", "flowering_azalea", "mangrove_propagule", "cherry_sapling");
        List<String> flowers = List.of("dandelion", "poppy", "blue_orchid", "allium", "azure_bluet", "red_tulip",
                "orange_tulip", "white_tulip", "pink_tulip", "oxeye_daisy", "cornflower", "lily_of_the_valley",
                "wither_rose", "torchflower", "sunflower", "lilac", "peony", "rose_bush", "pitcher_plant",
                "flowering_azalea_leaves", "flowering_azalea", "mangrove_propagule", "cherry_leaves", "pink_petals",
                "chorus_flower", "spore_blossom");

        List<String> axe = new ArrayList<>(logs);
        axe.addAll(planks);
        for (String w : WOODS) {
            for (String part : new String[] {"_door", "_trapdoor", "_fence", "_fence_gate", "_slab", "_stairs",
                "_pressure_plate", "_button", "_sign", "_wall_sign"}) {
                axe.add(w + part);
            }
        }
        axe.addAll(List.of("chest", "trapped_chest", "crafting_table", "barrel", "bookshelf", "ladder", "pumpkin",
                "carved_pumpkin", "jack_o_lantern", "melon", "cocoa", "composter", "note_block", "jukebox", "loom",
                "cartography_table", "fletching_table", "smithing_table", "lectern", "campfire", "soul_campfire",
                "bee_nest", "beehive", "white_banner", "red_banner"));
        List<String> pickaxe = new ArrayList<>(List.of("stone", "cobblestone", "mossy_cobblestone", "smooth_stone",
                "granite", "polished_granite", "diorite", "polished_diorite", "andesite", "polished_andesite",
                "deepslate", "cobbled_deepslate", "polished_deepslate", "stone_bricks", "bricks", "sandstone",
                "red_sandstone", "obsidian", "netherrack", "basalt", "blackstone", "polished_blackstone", "end_stone",
                "terracotta", "coal_ore", "iron_ore", "copper_ore", "gold_ore", "redstone_ore", "emerald_ore",
                "lapis_ore", "diamond_ore", "deepslate_coal_ore", "deepslate_iron_ore", "deepslate_copper_ore",
                "deepslate_gold_ore", "deepslate_redstone_ore", "deepslate_emerald_ore", "deepslate_lapis_ore",
                "deepslate_diamond_ore", "nether_gold_ore", "nether_quartz_ore", "coal_block", "iron_block",
                "gold_block", "diamond_block", "emerald_block", "furnace", "smoker", "blast_furnace", "anvil",
                "bell", "cauldron", "hopper", "iron_door", "iron_trapdoor", "iron_bars", "rail", "stonecutter",
                "grindstone", "lantern", "brewing_stand", "dispenser", "dropper", "observer", "cobblestone_slab",
                "cobblestone_stairs", "cobblestone_wall", "stone_slab", "stone_stairs", "stone_brick_slab",
                "stone_brick_stairs"));
        List<String> shovel = List.of("dirt", "grass_block", "coarse_dirt", "podzol", "mycelium", "rooted_dirt",
                "farmland", "dirt_path", "sand", "red_sand", "gravel", "clay", "snow", "snow_block", "soul_sand",
                "soul_soil", "mud", "muddy_mangrove_roots");
        List<String> hoe = new ArrayList<>(leaves);
        hoe.addAll(List.of("hay_block", "dried_kelp_block", "target", "shroomlight", "sponge", "wet_sponge",
                "nether_wart_block", "warped_wart_block", "moss_block", "moss_carpet", "sculk"));
        List<String> axes = new ArrayList<>();
        List<String> pickaxes = new ArrayList<>();
        for (String t : TOOL_TIERS) {
            axes.add(t + "_axe");
            pickaxes.add(t + "_pickaxe");
        }

        vanilla("block", "logs", logs);
        vanilla("block", "leaves", leaves);
        vanilla("block", "planks", planks);
        vanilla("block", "beds", beds);
        vanilla("block", "saplings", saplings);
        vanilla("block", "flowers", flowers);
        vanilla("block", "mineable/axe", axe);
        vanilla("block", "mineable/pickaxe", pickaxe);
        vanilla("block", "mineable/shovel", shovel);
        vanilla("block", "mineable/hoe", hoe);
        vanilla("item", "logs", logs);
        vanilla("item", "leaves", leaves);
        vanilla("item", "planks", planks);
        vanilla("item", "beds", beds);
        vanilla("item", "saplings", saplings);
        vanilla("item", "flowers", flowers);
        vanilla("item", "axes", axes);
        vanilla("item", "pickaxes", pickaxes);
        vanilla("fluid", "water", List.of("water", "flowing_water"));
        vanilla("fluid", "lava", List.of("lava", "flowing_lava"));
    }

    private Tags() {
    }

    private static void vanilla(String registry, String tag, List<String> ids) {
        Set<String> set = new LinkedHashSet<>();
        for (String id : ids) set.add("minecraft:" + id);
        VANILLA.put("minecraft:" + registry + "|minecraft:" + tag, set);
    }

    /** Whether the registry entry with this id is in the tag. */
    public static boolean isIn(TagKey<?> tag, ResourceLocation id) {
        return id != null && members(tag).contains(id);
    }

    /** Every id in the tag (nested "#tag" references resolved). */
    public static Set<ResourceLocation> members(TagKey<?> tag) {
        return members(tag.registry().m_135782_(), tag.location());
    }

    private static synchronized Set<ResourceLocation> members(ResourceLocation registry, ResourceLocation tag) {
        String key = registry + "|" + tag;
        Set<ResourceLocation> done = RESOLVED.get(key);
        if (done != null) return done;
        RESOLVED.put(key, Collections.emptySet()); // guards against a tag that includes itself
        Set<ResourceLocation> out = new LinkedHashSet<>();
        for (String id : VANILLA.getOrDefault(key, Set.of())) out.add(new ResourceLocation(id));
        for (String entry : dataEntries(registry, tag, out)) {
            if (entry.startsWith("#")) {
                out.addAll(members(registry, new ResourceLocation(entry.substring(1))));
            } else {
                out.add(new ResourceLocation(entry));
            }
        }
        Set<ResourceLocation> result = Collections.unmodifiableSet(out);
        RESOLVED.put(key, result);
        return result;
    }

    // Reads data/<ns>/tags/<folder>/<path>.json from every classpath root; "replace": true drops earlier members.
    private static List<String> dataEntries(ResourceLocation registry, ResourceLocation tag, Set<ResourceLocation> out) {
        String folder = switch (registry.m_135815_()) {
            case "block" -> "blocks";
            case "item" -> "items";
            case "fluid" -> "fluids";
            case "entity_type" -> "entity_types";
            default -> registry.m_135815_();
        };
        String path = "data/" + tag.m_135827_() + "/tags/" + folder + "/" + tag.m_135815_() + ".json";
        List<String> entries = new ArrayList<>();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) loader = Tags.class.getClassLoader();
            Enumeration<URL> files = loader.getResources(path);
            Set<String> seen = new HashSet<>();
            while (files.hasMoreElements()) {
                URL url = files.nextElement();
                if (!seen.add(url.toString())) continue;
                String text;
                try (InputStream in = url.openStream()) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                if (!(MiniJson.parse(text) instanceof Map<?, ?> json)) continue;
                if (Boolean.TRUE.equals(json.get("replace"))) {
                    out.clear();
                    entries.clear();
                }
                if (json.get("values") instanceof List<?> values) {
                    for (Object v : values) {
                        if (v instanceof String s) entries.add(s);
                        else if (v instanceof Map<?, ?> m && m.get("id") instanceof String s) entries.add(s);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return entries;
    }
}
