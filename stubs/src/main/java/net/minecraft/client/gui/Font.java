// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.Font, only what the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;
import standin.TextLine;

/**
 * A fixed-advance font: every character is 6 pixels wide (5 + 1 spacing), lines are 9 high.
 * Formatting codes (the section sign and the character after it) take no width.
 */
public class Font {
    /**
     * Every glyph advances 6 pixels here, while Minecraft's font takes each glyph's own width, so
     * measured widths and wrap points differ from the game's.
     */
    static final int ADVANCE = 6;
    private static final RenderType TEXT = RenderType.named("text", new ResourceLocation("minecraft", "textures/font/ascii.png"));
    private static final RenderType TEXT_BACKGROUND = RenderType.named("text_background", null);

    public final int f_92710_ = 9;

    public int m_92895_(String text) {
        if (text == null) {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            if (Character.isLowSurrogate(c)) {
                continue;
            }
            width += ADVANCE;
        }
        return width;
    }

    public int m_92852_(Component text) {
        return m_92895_(text == null ? "" : text.getString());
    }

    public int m_92724_(FormattedCharSequence text) {
        return m_92895_(TextLine.of(text));
    }

    /** The longest start of the text that fits the width. */
    public String m_92834_(String text, int maxWidth) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            // Each character is measured on its own, so a section sign and the character after it
            // count 6 pixels each here, where Minecraft's font gives formatting codes no width.
            int next = width + m_92895_(String.valueOf(text.charAt(i)));
            if (next > maxWidth) {
                return text.substring(0, i);
            }
            width = next;
        }
        return text;
    }

    /** Wraps the text into lines no wider than maxWidth, breaking at spaces where it can. */
    public List<FormattedCharSequence> m_92923_(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        String all = text == null ? "" : text.getString();
        for (String paragraph : all.split("\n", -1)) {
            wrap(paragraph, Math.max(ADVANCE, maxWidth), lines);
        }
        return lines;
    }

    private void wrap(String paragraph, int maxWidth, List<FormattedCharSequence> lines) {
        String rest = paragraph;
        while (m_92895_(rest) > maxWidth) {
            String head = m_92834_(rest, maxWidth);
            int cut = head.lastIndexOf(' ');
            if (cut <= 0) {
                cut = Math.max(1, head.length());
                lines.add(new TextLine(rest.substring(0, cut)));
                rest = rest.substring(cut);
            } else {
                lines.add(new TextLine(rest.substring(0, cut)));
                rest = rest.substring(cut + 1);
            }
        }
        lines.add(new TextLine(rest));
    }

    /**
     * The shadow flag and display mode go unused here, so no shadow copy is drawn, unlike
     * Minecraft, which draws a darker offset copy when shadow is true.
     */
    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                         MultiBufferSource buffer, DisplayMode mode, int backgroundColor, int packedLight) {
        return drawText(text, x, y, color, matrix, buffer, backgroundColor, packedLight);
    }

    public int m_272077_(Component text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                         MultiBufferSource buffer, DisplayMode mode, int backgroundColor, int packedLight) {
        // A colour in the component's style replaces the given RGB (the given alpha stays).
        Integer styled = text == null ? null : text.m_7383_().color();
        int shown = styled == null ? color : (color & 0xFF000000) | (styled & 0xFFFFFF);
        return drawText(text == null ? "" : text.getString(), x, y, shown, matrix, buffer, backgroundColor, packedLight);
    }

    public int m_272191_(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                         MultiBufferSource buffer, DisplayMode mode, int backgroundColor, int packedLight) {
        return drawText(TextLine.of(text), x, y, color, matrix, buffer, backgroundColor, packedLight);
    }

    /** One quad per visible glyph, plus a background quad when its alpha is not zero. */
    private int drawText(String text, float x, float y, int color, Matrix4f matrix, MultiBufferSource buffer,
                         int backgroundColor, int packedLight) {
        int width = m_92895_(text);
        if (buffer instanceof MultiBufferSource.BufferSource source) {
            source.recordText(text, color);
        }
        if ((backgroundColor >>> 24) != 0) {
            quad(buffer.m_6299_(TEXT_BACKGROUND), matrix, x - 1, y - 1, x + width, y + f_92710_ - 1, packedLight);
        }
        VertexConsumer glyphs = buffer.m_6299_(TEXT);
        float pen = x;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            if (!Character.isWhitespace(c) && !Character.isLowSurrogate(c)) {
                quad(glyphs, matrix, pen, y, pen + ADVANCE - 1, y + 7, packedLight);
            }
            if (!Character.isLowSurrogate(c)) {
                pen += ADVANCE;
            }
        }
        return (int) (x + width);
    }

    private static void quad(VertexConsumer consumer, Matrix4f matrix, float x0, float y0, float x1, float y1, int light) {
        // Vertices are always white with whole-texture UVs here, where Minecraft's font writes the
        // text colour and each glyph's own atlas coordinates.
        consumer.m_252986_(matrix, x0, y0, 0.0F).m_6122_(255, 255, 255, 255).m_7421_(0.0F, 0.0F).m_85969_(light).m_5752_();
        consumer.m_252986_(matrix, x0, y1, 0.0F).m_6122_(255, 255, 255, 255).m_7421_(0.0F, 1.0F).m_85969_(light).m_5752_();
        consumer.m_252986_(matrix, x1, y1, 0.0F).m_6122_(255, 255, 255, 255).m_7421_(1.0F, 1.0F).m_85969_(light).m_5752_();
        consumer.m_252986_(matrix, x1, y0, 0.0F).m_6122_(255, 255, 255, 255).m_7421_(1.0F, 0.0F).m_85969_(light).m_5752_();
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
