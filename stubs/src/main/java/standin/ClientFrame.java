// Stand-in host glue: what one rendered client frame showed (screen, HUD, entities, vertices).
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;

/** The record of one frame, kept by Minecraft as its last frame for tests to read. */
public final class ClientFrame {
    private GuiGraphics screen;
    private GuiGraphics hud;
    private final List<Entity> renderedEntities = new ArrayList<>();
    private final List<String> worldText = new ArrayList<>();
    private final Map<RenderType, Integer> vertexCounts = new LinkedHashMap<>();
    private final List<Integer> worldTextColors = new ArrayList<>();
    private final Map<RenderType, java.util.Set<Integer>> vertexColors = new LinkedHashMap<>();

    public void setScreen(GuiGraphics screen) {
        this.screen = screen;
    }

    public void setHud(GuiGraphics hud) {
        this.hud = hud;
    }

    public void addRenderedEntity(Entity entity) {
        renderedEntities.add(entity);
    }

    public void finish(Map<RenderType, Integer> counts, List<String> texts) {
        vertexCounts.putAll(counts);
        worldText.addAll(texts);
    }

    /** The colours the world text was drawn in (same order as {@link #worldText()}) and the vertex colours per render type. */
    public void finishColors(List<Integer> textColors, Map<RenderType, java.util.Set<Integer>> colors) {
        worldTextColors.addAll(textColors);
        vertexColors.putAll(colors);
    }

    /** The colour (ARGB) the first world text equal to this was drawn in, or null when none was drawn. */
    public Integer worldTextColor(String text) {
        int index = worldText.indexOf(text);
        return index < 0 || index >= worldTextColors.size() ? null : worldTextColors.get(index);
    }

    /** The vertex colours (ARGB) each render type was given this frame. */
    public Map<RenderType, java.util.Set<Integer>> vertexColors() {
        return Collections.unmodifiableMap(vertexColors);
    }

    /** What the open screen drew, or null when no screen was open. */
    public GuiGraphics screen() {
        return screen;
    }

    /** What the HUD overlays drew, or null when the GUI was hidden or no world was open. */
    public GuiGraphics hud() {
        return hud;
    }

    /** Entities whose renderers ran this frame. */
    public List<Entity> renderedEntities() {
        return Collections.unmodifiableList(renderedEntities);
    }

    /** Text fonts drew into the frame's buffers (name tags, health plates, GUI text). */
    public List<String> worldText() {
        return Collections.unmodifiableList(worldText);
    }

    public Map<RenderType, Integer> vertexCounts() {
        return Collections.unmodifiableMap(vertexCounts);
    }

    public int vertexCount() {
        int total = 0;
        for (int count : vertexCounts.values()) {
            total += count;
        }
        return total;
    }
}
