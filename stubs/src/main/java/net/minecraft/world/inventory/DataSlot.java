// Stand-in for Minecraft 1.20.1: net.minecraft.world.inventory.DataSlot, only what the mod calls.
package net.minecraft.world.inventory;

/** One int a menu keeps in step between server and client. */
public abstract class DataSlot {
    /** get */
    public abstract int m_6501_();

    /** set */
    public abstract void m_6422_(int value);

    /** standalone: a data slot holding its own value. */
    public static DataSlot m_39401_() {
        return new DataSlot() {
            private int value;

            @Override
            public int m_6501_() {
                return value;
            }

            @Override
            public void m_6422_(int newValue) {
                value = newValue;
            }
        };
    }
}
