// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.screens.MenuScreens, only what the mod calls.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Which screen shows which menu type: registered factories, used when a menu opens. */
public class MenuScreens {
    private static final Logger LOGGER = LoggerFactory.getLogger("MenuScreens");
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    public static <M extends AbstractContainerMenu, U extends Screen> void m_96206_(
            MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        if (SCREENS.put(type, factory) != null) {
            throw new IllegalStateException("A screen is already registered for " + type);
        }
    }

    /**
     * Host: opens the registered screen for a client menu (the player's open menu becomes this one).
     * Returns the screen, or null (logged) when nothing is registered for the menu's type.
     */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> Screen create(MenuType<?> type, T menu, Component title) {
        ScreenConstructor<T, ?> factory = (ScreenConstructor<T, ?>) SCREENS.get(type);
        if (factory == null) {
            LOGGER.warn("No screen is registered for menu type {}; none opened", type);
            return null;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        Screen screen = factory.create(menu, minecraft.f_91074_.m_150109_(), title);
        minecraft.f_91074_.openedMenu(menu);
        minecraft.m_91152_(screen);
        return screen;
    }

    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);
    }
}
