// Stand-in for Minecraft 1.20.1: net.minecraft.client.model.VillagerHeadModel, only what the mod calls.
package net.minecraft.client.model;

/** A villager-like head whose hat can be shown or hidden. */
public interface VillagerHeadModel {
    void m_7491_(boolean visible);
}
