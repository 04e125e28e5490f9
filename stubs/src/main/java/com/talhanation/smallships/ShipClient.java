// Stand-in for the smallships mod: its client side, a renderer for the ship (the game needs one for every entity type).
package com.talhanation.smallships;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "smallships", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ShipClient {
    private ShipClient() {
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(SmallShips.COG.get(), ShipRenderer::new);
    }

    /** Draws the hull as the game's oak boat (name tag only on the host). */
    static final class ShipRenderer extends EntityRenderer<Ship> {
        ShipRenderer(EntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        public ResourceLocation m_5478_(Ship ship) {
            return new ResourceLocation("minecraft", "textures/entity/boat/oak.png");
        }
    }
}
