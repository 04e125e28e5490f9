// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.RenderType, only what the mod calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import standin.Textures;

/** A named draw state, optionally bound to a texture; equal name + texture give the same type. */
public class RenderType {
    private static final Map<String, RenderType> TYPES = new HashMap<>();
    private static final RenderType LINES = named("lines", null);
    private static final RenderType LINE_STRIP = named("line_strip", null);

    private final String name;
    private final ResourceLocation texture;

    private RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    /** Host: the render type with this name and texture (a texture is checked on first use). */
    public static RenderType named(String name, ResourceLocation texture) {
        String key = name + "|" + texture;
        synchronized (TYPES) {
            RenderType type = TYPES.get(key);
            if (type == null) {
                if (texture != null) {
                    Textures.check(texture, "RenderType " + name);
                }
                type = new RenderType(name, texture);
                TYPES.put(key, type);
            }
            return type;
        }
    }

    public static RenderType m_110504_() {
        return LINES;
    }

    public static RenderType m_173247_() {
        return LINE_STRIP;
    }

    public static RenderType m_110473_(ResourceLocation texture) {
        return named("entity_translucent", texture);
    }

    public static RenderType m_110431_(ResourceLocation texture) {
        return named("armor_cutout_no_cull", texture);
    }

    public static RenderType m_110452_(ResourceLocation texture) {
        return named("entity_cutout", texture);
    }

    public static RenderType m_110458_(ResourceLocation texture) {
        return named("entity_cutout_no_cull", texture);
    }

    public String name() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RenderType type && type.name.equals(name) && Objects.equals(type.texture, texture);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + Objects.hashCode(texture);
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "(" + texture + ")";
    }
}
