// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.geom.EntityModelSet, only what the mod calls.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.model.geom.builders.LayerDefinition;

/** The layer definitions known to the game (vanilla ones plus those registered by mods). */
public class EntityModelSet {
    private final Map<ModelLayerLocation, LayerDefinition> roots = new HashMap<>();

    /** Host: adds (or replaces) a layer definition. */
    public void register(ModelLayerLocation location, LayerDefinition definition) {
        roots.put(location, definition);
    }

    public ModelPart m_171103_(ModelLayerLocation location) {
        LayerDefinition definition = roots.get(location);
        if (definition == null) {
            throw new IllegalArgumentException("No layer definition registered for " + location);
        }
        return definition.bakeRoot();
    }
}
