// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.GuiGraphics, only what the mod calls.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;
import standin.TextLine;
import standin.Textures;

/**
 * Records what a screen or HUD draws: every string (with its screen position after the pose, and
 * whether a scissor box cut it away), every fill, item and tooltip. Nothing is drawn to pixels;
 * tests read the records.
 */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final MultiBufferSource.BufferSource bufferSource;
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<DrawnText> texts = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();
    private final List<DrawnItem> items = new ArrayList<>();
    private final List<List<String>> tooltips = new ArrayList<>();

    public GuiGraphics(MultiBufferSource.BufferSource bufferSource) {
        this.bufferSource = bufferSource;
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public MultiBufferSource.BufferSource m_280091_() {
        return bufferSource;
    }

    public void m_280262_() {
        bufferSource.endBatch();
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
        float[] a = toScreen(Math.min(x1, x2), Math.min(y1, y2));
        float[] b = toScreen(Math.max(x1, x2), Math.max(y1, y2));
        // The fill counts as clipped only when its top-left corner lies outside the scissor box,
        // where Minecraft clips the drawn pixels themselves.
        fills.add(new Fill(Math.round(Math.min(a[0], b[0])), Math.round(Math.min(a[1], b[1])),
                Math.round(Math.max(a[0], b[0])), Math.round(Math.max(a[1], b[1])), color, clipped(a[0], a[1])));
    }

    public void m_280656_(int x1, int x2, int y, int color) {
        m_280509_(Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 1, color);
    }

    public void m_280315_(int x, int y1, int y2, int color) {
        m_280509_(x, Math.min(y1, y2) + 1, x + 1, Math.max(y1, y2), color);
    }

    /** The box is in screen coordinates, taken as given: the pose does not move it. */
    public void m_280588_(int x1, int y1, int x2, int y2) {
        int[] box = {x1, y1, x2, y2};
        int[] outer = scissors.peekLast();
        if (outer != null) {
            box = new int[] {Math.max(box[0], outer[0]), Math.max(box[1], outer[1]),
                    Math.min(box[2], outer[2]), Math.min(box[3], outer[3])};
        }
        scissors.addLast(box);
    }

    public void m_280618_() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("No scissor area is enabled to disable");
        }
        scissors.removeLast();
    }

    public void m_280480_(ItemStack stack, int x, int y) {
        if (stack == null || stack.m_41619_()) {
            return;
        }
        float[] at = toScreen(x, y);
        items.add(new DrawnItem(stack.m_41777_(), Math.round(at[0]), Math.round(at[1]), clipped(at[0], at[1])));
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                          int textureWidth, int textureHeight) {
        // Nothing is recorded or drawn here, only the texture is checked, unlike Minecraft, which
        // draws the texture region.
        Textures.check(texture, "GuiGraphics.blit");
    }

    /**
     * The shadow flag is ignored, so no shadow text is drawn, unlike Minecraft.
     */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        return record(font, text == null ? "" : text, x, y, color);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return record(font, text == null ? "" : text.getString(), x, y, color);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return record(font, TextLine.of(text), x, y, color);
    }

    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        String value = text == null ? "" : text;
        record(font, value, centerX - font.m_92895_(value) / 2, y, color);
    }

    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        String value = text == null ? "" : text.getString();
        record(font, value, centerX - font.m_92895_(value) / 2, y, color);
    }

    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
        tooltips.add(List.of(text == null ? "" : text.getString()));
    }

    public void m_280666_(Font font, List<Component> lines, int mouseX, int mouseY) {
        List<String> strings = new ArrayList<>();
        for (Component line : lines) {
            strings.add(line.getString());
        }
        tooltips.add(strings);
    }

    private int record(Font font, String text, int x, int y, int color) {
        float[] at = toScreen(x, y);
        texts.add(new DrawnText(text, Math.round(at[0]), Math.round(at[1]), color, clipped(at[0], at[1])));
        return x + font.m_92895_(text);
    }

    private float[] toScreen(float x, float y) {
        Vector3f v = pose.m_85850_().m_252922_().transformPosition(x, y, 0.0F, new Vector3f());
        return new float[] {v.x, v.y};
    }

    private boolean clipped(float x, float y) {
        int[] box = scissors.peekLast();
        // Only the anchor point is tested: with box {0, 0, 100, 50}, text at (95, 10) counts as
        // shown even though its glyphs run past 100.
        return box != null && (x < box[0] || y < box[1] || x >= box[2] || y >= box[3]);
    }

    // ---- records, read by the host and tests ----

    public List<DrawnText> texts() {
        return Collections.unmodifiableList(texts);
    }

    /** The strings drawn and not cut away by a scissor box, in drawing order. */
    public List<String> shownText() {
        List<String> shown = new ArrayList<>();
        for (DrawnText text : texts) {
            if (!text.clipped() && !text.text().isEmpty()) {
                shown.add(text.text());
            }
        }
        return shown;
    }

    public List<Fill> fills() {
        return Collections.unmodifiableList(fills);
    }

    public List<DrawnItem> items() {
        return Collections.unmodifiableList(items);
    }

    public List<List<String>> tooltips() {
        return Collections.unmodifiableList(tooltips);
    }

    public record DrawnText(String text, int x, int y, int color, boolean clipped) {
    }

    public record Fill(int x1, int y1, int x2, int y2, int color, boolean clipped) {
    }

    public record DrawnItem(ItemStack stack, int x, int y, boolean clipped) {
    }
}
