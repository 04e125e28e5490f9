// Stand-in for Minecraft 1.20.1: net.minecraft.network.chat.Component, only what the mod calls.
package net.minecraft.network.chat;

/** Chat/GUI text: literal or translatable contents, a style, and appended siblings. */
public interface Component {
    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent m_237119_() {
        return m_237113_("");
    }

    /** The plain text: contents (translations resolved through standin.Lang), then siblings. */
    String getString();

    Style m_7383_();

    MutableComponent m_6881_();
}
