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

    /** Vanilla tag contents by "registry|tag", e.g. "minecraft:block|minecraft:logs". */
    private static final Map<String, Set<String>> VANILLA = new HashMap<>();
    private static final Map<String, Set<ResourceLocation>> RESOLVED = new HashMap<>();

    // Only the tags the mod asks about, holding the blocks and items the stand-in registers (and the
    // ores and blocks the mod names in its own tags and configs).
    static {
        // The vanilla tags hold only these few ids, far fewer than the game's own tag files list,
        // so a vanilla block or item left out here is reported as not in the tag even where the
        // game has it there.
        List<String> logs = new ArrayList<>();
        for (String w : WOODS) {
            logs.add(w + "_log");
            logs.add(w + "_wood");
            logs.add("stripped_" + w + "_log");
            logs.add("stripped_" + w + "_wood");
        }
        List<String> leaves = new ArrayList<>();
        for (String w : WOODS) leaves.add(w + "_leaves");
        List<String> planks = List.of("oak_planks", "spruce_planks", "dark_oak_planks");
        List<String> saplings = List.of("oak_sapling", "spruce_sapling", "birch_sapling", "jungle_sapling",
                "acacia_sapling", "dark_oak_sapling", "mangrove_propagule", "cherry_sapling");
        List<String> flowers = List.of("dandelion", "mangrove_propagule", "cherry_leaves");

        List<String> axe = new ArrayList<>(logs);
        axe.addAll(planks);
        axe.addAll(List.of("oak_door", "oak_fence", "oak_fence_gate", "spruce_slab", "dark_oak_trapdoor",
                "dark_oak_fence", "chest", "trapped_chest", "crafting_table", "pumpkin", "melon", "white_banner",
                "red_banner"));
        List<String> pickaxe = List.of("stone", "cobblestone", "granite", "diorite", "andesite", "deepslate",
                "cobbled_deepslate", "stone_bricks", "netherrack", "polished_blackstone", "coal_ore", "iron_ore",
                "copper_ore", "gold_ore", "redstone_ore", "emerald_ore", "lapis_ore", "diamond_ore",
                "deepslate_coal_ore", "deepslate_iron_ore", "deepslate_copper_ore", "deepslate_gold_ore",
                "deepslate_redstone_ore", "deepslate_emerald_ore", "deepslate_lapis_ore", "deepslate_diamond_ore",
                "furnace", "smoker", "anvil", "bell");
        List<String> shovel = List.of("dirt", "grass_block", "coarse_dirt", "farmland", "dirt_path", "snow");
        List<String> hoe = new ArrayList<>(leaves);
        hoe.addAll(List.of("hay_block", "dried_kelp_block"));

        vanilla("block", "logs", logs);
        vanilla("block", "leaves", leaves);
        vanilla("block", "beds", List.of("red_bed"));
        vanilla("block", "saplings", saplings);
        vanilla("block", "flowers", flowers);
        vanilla("block", "mineable/axe", axe);
        vanilla("block", "mineable/pickaxe", pickaxe);
        vanilla("block", "mineable/shovel", shovel);
        vanilla("block", "mineable/hoe", hoe);
        vanilla("item", "logs", logs);
        vanilla("item", "planks", planks);
        vanilla("item", "axes", List.of("stone_axe", "iron_axe"));
        vanilla("item", "pickaxes", List.of("iron_pickaxe"));
        vanilla("fluid", "water", List.of("water"));
        vanilla("fluid", "lava", List.of("lava"));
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
                        // An object entry is added by its id whatever its required flag says, and
                        // an id or nested tag that does not exist is simply kept or gives nothing,
                        // whereas the game refuses to load a tag whose required entry is missing.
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
