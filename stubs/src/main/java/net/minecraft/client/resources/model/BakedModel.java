// Stand-in for Minecraft 1.20.1: net.minecraft.client.resources.model.BakedModel, only what the mod calls.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** A baked item/block model; the stand-in keeps only its particle sprite. */
public interface BakedModel {
    TextureAtlasSprite m_6160_();
}
