// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.screens.inventory.InventoryScreen, only what the mod calls.
package net.minecraft.client.gui.screens.inventory;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.LivingEntity;
import org.joml.Quaternionf;

public class InventoryScreen {
    /**
     * Draws a living entity into the GUI at (x, y), turned towards the mouse, through its registered
     * entity renderer.
     */
    public static void m_274545_(GuiGraphics graphics, int x, int y, int scale, float mouseX, float mouseY,
                                 LivingEntity entity) {
        float yawTilt = (float) Math.atan(mouseX / 40.0F);
        float pitchTilt = (float) Math.atan(mouseY / 40.0F);
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_85837_(x, y, 50.0D);
        pose.m_85841_(scale, scale, -scale);
        pose.m_252781_(new Quaternionf().rotationZ((float) Math.PI).mul(new Quaternionf().rotationX(pitchTilt * 20.0F * ((float) Math.PI / 180F))));
        Minecraft.m_91087_().m_91290_().render(entity, 0.0D, 0.0D, 0.0D, 180.0F + yawTilt * 40.0F, 1.0F, pose,
                graphics.m_280091_(), 15728880);
        graphics.m_280262_();
        pose.m_85849_();
    }
}
