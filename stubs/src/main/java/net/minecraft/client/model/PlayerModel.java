// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.PlayerModel, only what the mod calls.
package net.minecraft.client.model;

public class PlayerModel<T extends net.minecraft.world.entity.LivingEntity> extends HumanoidModel<T> {
}
