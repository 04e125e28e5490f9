// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.entity.BannerPattern, only what the mod calls.
package net.minecraft.world.level.block.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

/** One banner pattern, known in saved banners by its short hash name. */
public class BannerPattern {
    private static final Map<String, Holder<BannerPattern>> BY_HASH = new LinkedHashMap<>();
    private static final String[][] PATTERNS = {
        {"base", "b"}, {"square_bottom_left", "bl"}, {"square_bottom_right", "br"}, {"square_top_left", "tl"},
        {"square_top_right", "tr"}, {"stripe_bottom", "bs"}, {"stripe_top", "ts"}, {"stripe_left", "ls"},
        {"stripe_right", "rs"}, {"stripe_center", "cs"}, {"stripe_middle", "ms"}, {"stripe_downright", "drs"},
        {"stripe_downleft", "dls"}, {"small_stripes", "ss"}, {"cross", "cr"}, {"straight_cross", "sc"},
        {"triangle_bottom", "bt"}, {"triangle_top", "tt"}, {"triangles_bottom", "bts"}, {"triangles_top", "tts"},
        {"diagonal_left", "ld"}, {"diagonal_up_right", "rd"}, {"diagonal_up_left", "lud"}, {"diagonal_right", "rud"},
        {"circle", "mc"}, {"rhombus", "mr"}, {"half_vertical", "vh"}, {"half_horizontal", "hh"},
        {"half_vertical_right", "vhr"}, {"half_horizontal_bottom", "hhb"}, {"border", "bo"}, {"curly_border", "cbo"},
        {"gradient", "gra"}, {"gradient_up", "gru"}, {"bricks", "bri"}, {"globe", "glb"}, {"creeper", "cre"},
        {"skull", "sku"}, {"flower", "flo"}, {"mojang", "moj"}, {"piglin", "pig"},
    };

    static {
        for (String[] pattern : PATTERNS) {
            BY_HASH.put(pattern[1], Holder.m_205709_(new BannerPattern(pattern[0])));
        }
    }

    private final String name;

    /**
     * The argument is the long name, not the short hash name that Minecraft's constructor takes;
     * the hash exists here only as the map key.
     */
    public BannerPattern(String name) {
        this.name = name;
    }

    /** The pattern with this hash name, or null. */
    public static Holder<BannerPattern> byHash(String hash) {
        return BY_HASH.get(hash);
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
