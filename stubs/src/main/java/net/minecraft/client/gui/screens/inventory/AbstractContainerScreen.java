// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.screens.inventory.AbstractContainerScreen, only what the mod calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import standin.ClientHost;

/**
 * A screen over a container menu: the image is centred (leftPos/topPos), the menu's slots and
 * their items are drawn at their slot positions, and a click on a slot is sent on as a slot click
 * on the player's open (server-side) menu.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected int f_97726_ = 176;
    protected int f_97727_ = 166;
    protected int f_97728_ = 8;
    protected int f_97729_ = 6;
    protected int f_97730_ = 8;
    protected int f_97731_;
    protected final T f_97732_;
    protected final Component f_169604_;
    protected int f_97735_;
    protected int f_97736_;
    private Slot hoveredSlot;

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.f_97732_ = menu;
        this.f_169604_ = Component.m_237115_("container.inventory");
        this.f_97731_ = f_97727_ - 94;
    }

    /** Host: the menu this screen shows. */
    public T menu() {
        return f_97732_;
    }

    @Override
    protected void m_7856_() {
        f_97735_ = (f_96543_ - f_97726_) / 2;
        f_97736_ = (f_96544_ - f_97727_) / 2;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_7286_(graphics, partialTick, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        hoveredSlot = null;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(f_97735_, f_97736_, 0.0F);
        for (Slot slot : f_97732_.f_38839_) {
            // Only the item is drawn here; Minecraft also draws the stack count and the stack
            // carried on the cursor.
            graphics.m_280480_(slot.m_7993_(), slot.f_40220_, slot.f_40221_);
            if (isOver(slot, mouseX, mouseY)) {
                hoveredSlot = slot;
                graphics.m_280509_(slot.f_40220_, slot.f_40221_, slot.f_40220_ + 16, slot.f_40221_ + 16, 0x80FFFFFF);
            }
        }
        m_280003_(graphics, mouseX, mouseY);
        graphics.m_280168_().m_85849_();
    }

    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(f_96547_, title(), f_97728_, f_97729_, 0x404040, false);
        graphics.m_280614_(f_96547_, f_169604_, f_97730_, f_97731_, 0x404040, false);
    }

    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Shows only the hover name, even while a stack is carried; Minecraft shows the full item
        // tooltip, and only when the cursor is empty.
        if (hoveredSlot != null) {
            ItemStack stack = hoveredSlot.m_7993_();
            if (!stack.m_41619_()) {
                graphics.m_280557_(f_96547_, stack.m_41786_(), mouseX, mouseY);
            }
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Runs every tick here; Minecraft closes the container instead once the player is dead or
        // removed.
        m_181908_();
    }

    protected void m_181908_() {
    }

    private boolean isOver(Slot slot, double mouseX, double mouseY) {
        double x = mouseX - f_97735_;
        double y = mouseY - f_97736_;
        return x >= slot.f_40220_ - 1 && x < slot.f_40220_ + 17 && y >= slot.f_40221_ - 1 && y < slot.f_40221_ + 17;
    }

    /** Host: the menu slot under the mouse, or null. */
    public Slot slotAt(double mouseX, double mouseY) {
        for (Slot slot : f_97732_.f_38839_) {
            if (isOver(slot, mouseX, mouseY)) {
                return slot;
            }
        }
        return null;
    }

    /** Host: the screen position of the centre of a menu slot (where a click on it lands). */
    public double[] slotCentre(Slot slot) {
        return new double[] {f_97735_ + slot.f_40220_ + 8.0D, f_97736_ + slot.f_40221_ + 8.0D};
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) {
            return true;
        }
        Slot slot = slotAt(mouseX, mouseY);
        if (slot != null) {
            // Any button sends one plain slot click; Minecraft also handles shift, double-click
            // and drag clicks.
            ClientHost.slotClicked(f_97732_, f_97732_.f_38839_.indexOf(slot), button);
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (super.m_7933_(keyCode, scanCode, modifiers)) {
            return true;
        }
        // The inventory key (E) also closes a container screen.
        if (keyCode == 69) {
            m_7379_();
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            f_96541_.f_91074_.m_6915_();
        }
        super.m_7379_();
    }
}
