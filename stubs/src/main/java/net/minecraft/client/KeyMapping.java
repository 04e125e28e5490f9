// Stand-in for Minecraft 1.20.1: net.minecraft.client.KeyMapping, only what the mod calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

/**
 * A named key binding with its default key: pressing it sets it down and counts one click;
 * m_90859_ (consumeClick) takes clicks back one at a time.
 */
public class KeyMapping {
    private final String name;
    private final InputConstants.Type type;
    private final int key;
    private final String category;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, String category) {
        this.name = name;
        this.type = type;
        this.key = key;
        this.category = category;
    }

    public boolean m_90859_() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean m_90857_() {
        return isDown;
    }

    /** Whether a keyboard event (key code, scan code) is this mapping's key. */
    public boolean m_90832_(int keyCode, int scanCode) {
        if (keyCode == -1) {
            return type == InputConstants.Type.SCANCODE && scanCode == key;
        }
        return type == InputConstants.Type.KEYSYM && keyCode == key;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    /** Host: the default key value (a key code, scan code or mouse button, by type). */
    public int key() {
        return key;
    }

    public InputConstants.Type type() {
        return type;
    }

    /** Host: the key went down (counts one click) or up. */
    public void setDown(boolean down) {
        if (down && !isDown) {
            clickCount++;
        }
        isDown = down;
    }

    /** Host: forget state (a world closed). */
    public void reset() {
        isDown = false;
        clickCount = 0;
    }

    @Override
    public String toString() {
        return name;
    }
}
