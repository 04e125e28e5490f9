// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.components.EditBox, only what the mod calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A one-line text field: typed characters go in at the cursor (up to the maximum length, 32 by
 * default), Backspace/Delete/arrows/Home/End edit, and the responder hears every change.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private int frame;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String m_94155_() {
        return value;
    }

    public void m_94144_(String text) {
        String next = text == null ? "" : text;
        value = next.length() > maxLength ? next.substring(0, maxLength) : next;
        cursor = value.length();
        changed();
    }

    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            cursor = Math.min(cursor, value.length());
            changed();
        }
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    public void m_94120_() {
        frame++;
    }

    /** Inserts text at the cursor, dropping control characters and whatever exceeds the maximum length. */
    public void insertText(String text) {
        StringBuilder allowed = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c >= ' ' && c != 127 && c != '\u00a7') {
                allowed.append(c);
            }
        }
        int room = maxLength - value.length();
        if (room <= 0 || allowed.length() == 0) {
            return;
        }
        String insert = allowed.length() > room ? allowed.substring(0, room) : allowed.toString();
        value = value.substring(0, cursor) + insert + value.substring(cursor);
        cursor += insert.length();
        changed();
    }

    private void changed() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    public boolean m_94204_() {
        return f_93624_ && m_93696_() && f_93623_;
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (!m_94204_()) {
            return false;
        }
        if (codePoint >= ' ' && codePoint != 127 && codePoint != '\u00a7') {
            insertText(Character.toString(codePoint));
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (!m_94204_()) {
            return false;
        }
        // Modifiers are ignored, so Shift selection, Ctrl word jumps and the Ctrl+A/C/V/X keys do
        // nothing here, though Minecraft's text field supports all of them.
        switch (keyCode) {
            case 259 -> { // backspace
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                    changed();
                }
                return true;
            }
            case 261 -> { // delete
                if (cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(cursor + 1);
                    changed();
                }
                return true;
            }
            case 262 -> {
                cursor = Math.min(value.length(), cursor + 1);
                return true;
            }
            case 263 -> {
                cursor = Math.max(0, cursor - 1);
                return true;
            }
            case 268 -> {
                cursor = 0;
                return true;
            }
            case 269 -> {
                cursor = value.length();
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93624_) {
            return false;
        }
        boolean hit = inside(mouseX, mouseY);
        m_93692_(hit);
        if (hit && button == 0) {
            // A left click puts the cursor at the end of the text, where Minecraft places it at
            // the clicked character.
            cursor = value.length();
        }
        return hit;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_();
        int y = m_252907_();
        graphics.m_280509_(x - 1, y - 1, x + f_93618_ + 1, y + f_93619_ + 1, m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.m_280509_(x, y, x + f_93618_, y + f_93619_, 0xFF000000);
        int textY = y + (f_93619_ - 8) / 2;
        if (value.isEmpty() && hint != null && !m_93696_()) {
            graphics.m_280614_(font, hint, x + 4, textY, 0xFF707070, false);
        } else {
            // Only the start of the text that fits is drawn, with no cursor and no scrolling,
            // while Minecraft's field scrolls to keep the cursor in view and draws the cursor.
            String shown = font.m_92834_(value, Math.max(0, f_93618_ - 8));
            graphics.m_280056_(font, shown, x + 4, textY, f_93623_ ? 0xFFE0E0E0 : 0xFF707070, true);
        }
    }
}
