// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.ArmorMaterial, only what the mod calls.
package net.minecraft.world.item;

public interface ArmorMaterial {
    /** getName: the texture name (leather, chainmail, iron, gold, diamond, netherite). */
    String m_6082_();
}
