// Stand-in for Minecraft 1.20.1: net.minecraft.world.CompoundContainer, only what the mod calls.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/** Two containers seen as one (a double chest): first's slots, then second's. */
public class CompoundContainer implements Container {
    private final Container container1;
    private final Container container2;

    public CompoundContainer(Container first, Container second) {
        this.container1 = first;
        this.container2 = second;
    }

    @Override
    public int m_6643_() {
        return container1.m_6643_() + container2.m_6643_();
    }

    @Override
    public ItemStack m_8020_(int index) {
        int split = container1.m_6643_();
        return index >= split ? container2.m_8020_(index - split) : container1.m_8020_(index);
    }

    @Override
    public ItemStack m_7407_(int index, int count) {
        int split = container1.m_6643_();
        return index >= split ? container2.m_7407_(index - split, count) : container1.m_7407_(index, count);
    }

    @Override
    public ItemStack m_8016_(int index) {
        int split = container1.m_6643_();
        return index >= split ? container2.m_8016_(index - split) : container1.m_8016_(index);
    }

    @Override
    public void m_6836_(int index, ItemStack stack) {
        int split = container1.m_6643_();
        if (index >= split) {
            container2.m_6836_(index - split, stack);
        } else {
            container1.m_6836_(index, stack);
        }
    }

    @Override
    public int m_6893_() {
        return container1.m_6893_();
    }

    @Override
    public boolean m_7013_(int index, ItemStack stack) {
        int split = container1.m_6643_();
        return index >= split ? container2.m_7013_(index - split, stack) : container1.m_7013_(index, stack);
    }

    @Override
    public void m_6596_() {
        container1.m_6596_();
        container2.m_6596_();
    }
}
