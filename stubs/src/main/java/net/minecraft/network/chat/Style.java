// Stand-in for Minecraft 1.20.1: net.minecraft.network.chat.Style, only what the mod calls.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

/** Text colour (RGB or null) and bold flag; immutable. */
public final class Style {
    static final Style EMPTY = new Style(null, false);

    private final Integer color;
    private final boolean bold;

    private Style(Integer color, boolean bold) {
        this.color = color;
        this.bold = bold;
    }

    public Style m_178520_(int rgb) {
        return new Style(rgb & 0xFFFFFF, bold);
    }

    Style applyFormat(ChatFormatting format) {
        if (format == ChatFormatting.BOLD) return new Style(color, true);
        return new Style(format.color(), bold);
    }

    /** The RGB colour, or null when unset. */
    public Integer color() {
        return color;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(s.color, color) && s.bold == bold;
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + "}";
    }
}
