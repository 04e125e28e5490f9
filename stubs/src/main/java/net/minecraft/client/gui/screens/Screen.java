// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.screens.Screen, only what the mod calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * A GUI screen: m_6575_ (init with the game and size) clears and rebuilds its widgets through
 * m_7856_; render draws the widgets; mouse and key input go to the widgets (the clicked one takes
 * the focus, Escape closes the screen).
 */
public abstract class Screen implements GuiEventListener {
    private final Component title;
    public int f_96543_;
    public int f_96544_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    private final List<AbstractWidget> children = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = title;
    }

    /** Host: the screen's title. */
    public Component title() {
        return title;
    }

    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        setFocusedChild(null);
        m_7856_();
    }

    protected void m_7856_() {
    }

    protected void m_232761_() {
        m_169413_();
        setFocusedChild(null);
        m_7856_();
    }

    protected <T extends AbstractWidget> T m_142416_(T widget) {
        children.add(widget);
        return widget;
    }

    protected void m_169411_(AbstractWidget widget) {
        children.remove(widget);
        if (focused == widget) {
            focused = null;
        }
    }

    protected void m_169413_() {
        children.clear();
        focused = null;
    }

    /** Host: the widgets on this screen, in the order they were added. */
    public List<AbstractWidget> children() {
        return Collections.unmodifiableList(children);
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : new ArrayList<>(children)) {
            widget.m_88315_(graphics, mouseX, mouseY, partialTick);
        }
    }

    public void m_280273_(GuiGraphics graphics) {
        // One flat fill here; Minecraft's Screen draws a gradient over a level and a dirt
        // background when there is none.
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010);
    }

    public boolean m_7043_() {
        return true;
    }

    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    public void m_86600_() {
    }

    /** Host: Escape closes this screen when true. */
    public boolean shouldCloseOnEsc() {
        return true;
    }

    private void setFocusedChild(GuiEventListener child) {
        if (focused != null && focused != child) {
            focused.m_93692_(false);
        }
        if (child != null) {
            child.m_93692_(true);
        }
        focused = child;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : new ArrayList<>(children)) {
            if (widget.m_6375_(mouseX, mouseY, button)) {
                setFocusedChild(widget);
                if (button == 0) {
                    dragging = true;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        dragging = false;
        return focused != null && focused.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        for (AbstractWidget widget : new ArrayList<>(children)) {
            if (widget.m_5953_(mouseX, mouseY) && widget.m_6050_(mouseX, mouseY, delta)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // There is no Tab or arrow-key focus navigation here, unlike Minecraft's Screen, so any
        // other key goes only to the focused widget.
        if (keyCode == 256 && shouldCloseOnEsc()) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return focused != null && focused.m_5534_(codePoint, modifiers);
    }

    @Override
    public void m_93692_(boolean focused) {
    }

    @Override
    public boolean m_93696_() {
        return false;
    }
}
