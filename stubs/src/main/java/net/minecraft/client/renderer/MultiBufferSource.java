// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.MultiBufferSource, only what the mod calls.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.VertexConsumer;
import standin.RecordingVertexConsumer;

/** Hands out one vertex consumer per render type. */
public interface MultiBufferSource {
    VertexConsumer m_6299_(RenderType type);

    /**
     * The buffer source of a frame: vertex-counting consumers per render type. m_109912_ (endBatch)
     * moves a type's open vertices into its drawn count; the text that fonts draw into it is kept.
     */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, RecordingVertexConsumer> open = new LinkedHashMap<>();
        private final Map<RenderType, Integer> drawn = new LinkedHashMap<>();
        private final List<String> texts = new ArrayList<>();
        private final List<Integer> textColors = new ArrayList<>();
        private final Map<RenderType, java.util.Set<Integer>> drawnColors = new LinkedHashMap<>();

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            return open.computeIfAbsent(type, t -> new RecordingVertexConsumer());
        }

        public void m_109912_(RenderType type) {
            RecordingVertexConsumer consumer = open.remove(type);
            if (consumer != null) {
                drawn.merge(type, consumer.vertexCount(), Integer::sum);
                drawnColors.computeIfAbsent(type, t -> new java.util.LinkedHashSet<>()).addAll(consumer.colors());
            }
        }

        /** Host: ends every open batch. */
        public void endBatch() {
            for (RenderType type : new ArrayList<>(open.keySet())) {
                m_109912_(type);
            }
        }

        /** Host: vertex counts per render type. */
        public Map<RenderType, Integer> vertexCounts() {
            Map<RenderType, Integer> counts = new LinkedHashMap<>(drawn);
            open.forEach((type, consumer) -> counts.merge(type, consumer.vertexCount(), Integer::sum));
            return counts;
        }

        /** Host: a font drew this text in this colour (ARGB as given to the font). */
        public void recordText(String text, int color) {
            texts.add(text);
            textColors.add(color);
        }

        /** Host: the colour of each text in {@link #texts()}, in the same order. */
        public List<Integer> textColors() {
            return Collections.unmodifiableList(textColors);
        }

        /** Host: the vertex colours (ARGB) given per render type, drawn and still open. */
        public Map<RenderType, java.util.Set<Integer>> vertexColors() {
            Map<RenderType, java.util.Set<Integer>> colors = new LinkedHashMap<>();
            drawnColors.forEach((type, set) -> colors.put(type, new java.util.LinkedHashSet<>(set)));
            open.forEach((type, consumer) -> colors.computeIfAbsent(type, t -> new java.util.LinkedHashSet<>()).addAll(consumer.colors()));
            return colors;
        }

        public List<String> texts() {
            return Collections.unmodifiableList(texts);
        }

        /** Host: forget everything (start of a frame). */
        public void clear() {
            open.clear();
            drawn.clear();
            texts.clear();
            textColors.clear();
            drawnColors.clear();
        }
    }
}
