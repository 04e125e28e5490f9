// Stand-in for Minecraft 1.20.1: net.minecraft.ChatFormatting, only what the mod calls.
package net.minecraft;

import java.util.regex.Pattern;

/** Text colours and styles; toString gives the section-sign code like the game. */
public enum ChatFormatting {
    DARK_RED('4', 0xAA0000),
    GOLD('6', 0xFFAA00),
    GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555),
    GREEN('a', 0x55FF55),
    AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555),
    YELLOW('e', 0xFFFF55),
    WHITE('f', 0xFFFFFF),
    BOLD('l', null);

    private static final Pattern CODES = Pattern.compile("(?i)\u00a7[0-9A-FK-OR]");

    private final char code;
    private final Integer color;

    ChatFormatting(char code, Integer color) {
        this.code = code;
        this.color = color;
    }

    /** The RGB colour, or null for a style format like BOLD. */
    public Integer color() {
        return color;
    }

    public static String m_126649_(String text) {
        return text == null ? null : CODES.matcher(text).replaceAll("");
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
