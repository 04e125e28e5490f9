// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.material.MapColor, only what the mod calls.
package net.minecraft.world.level.material;

/** A block's colour on maps. */
public class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor GRASS = new MapColor(0x7FB238);
    public static final MapColor WOOL = new MapColor(0xC7C7C7);
    public static final MapColor FIRE = new MapColor(0xFF0000);
    public static final MapColor METAL = new MapColor(0xA7A7A7);
    public static final MapColor PLANT = new MapColor(0x007C00);
    public static final MapColor SNOW = new MapColor(0xFFFFFF);
    public static final MapColor DIRT = new MapColor(0x976D4D);
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor WATER = new MapColor(0x4040FF);
    public static final MapColor WOOD = new MapColor(0x8F7748);
    public static final MapColor QUARTZ = new MapColor(0xFFFCF5);
    public static final MapColor COLOR_ORANGE = new MapColor(0xD87F33);
    public static final MapColor COLOR_RED = new MapColor(0x993333);
    public static final MapColor COLOR_BLACK = new MapColor(0x191919);
    public static final MapColor PODZOL = new MapColor(0x815631);
    public static final MapColor NETHER = new MapColor(0x700200);
    public static final MapColor DEEPSLATE = new MapColor(0x646464);

    public final int col;

    /**
     * The game's constructor is private and also takes an id, filing each colour in a table by it;
     * here any code may build a colour, which keeps only its value.
     */
    public MapColor(int col) {
        this.col = col;
    }

    /** calculateRGBColor: the colour shaded for a brightness, as 0xAABBGGRR like the game's map pixels. */
    public int m_284280_(Brightness brightness) {
        if (this == NONE) return 0;
        int scale = brightness.modifier;
        int r = (col >> 16 & 255) * scale / 255;
        int g = (col >> 8 & 255) * scale / 255;
        int b = (col & 255) * scale / 255;
        return 0xFF000000 | b << 16 | g << 8 | r;
    }

    public enum Brightness {
        LOW(180),
        NORMAL(220),
        HIGH(255),
        LOWEST(135);

        public final int modifier;

        Brightness(int modifier) {
            this.modifier = modifier;
        }
    }
}
