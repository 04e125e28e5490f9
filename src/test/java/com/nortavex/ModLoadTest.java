/*
 * Opens a world through Host and checks that the mod was built and registered. It checks an entity
 * type, an item, a menu, a sound, the network channel and a creative-tab entry. It also checks
 * that two server config files were written into that world's serverconfig folder.
 */
package com.nortavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import com.nortavex.network.ModNetwork;
import com.nortavex.registry.ModEntities;
import com.nortavex.registry.ModItems;
import com.nortavex.registry.ModMenus;
import com.nortavex.registry.ModSounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;

import org.junit.jupiter.api.Test;

import standin.HostNetwork;
import standin.ModLoader;

/** M1: the host's loader constructs the mod and everything it registers is there. */
class ModLoadTest extends HostTestBase {
    @Test
    void hostLoadsTheModAndItsRegistrations() throws Exception {
        // The loader must return a NortaVex instance for NortaVex.MOD_ID, and every later check
        // depends on it.
        assertInstanceOf(NortaVex.class, ModLoader.modInstance(NortaVex.MOD_ID));
        // Looking up the "nortavex" namespace by path must return the same object the registry
        // holder gives, so renaming a registry path fails this line.
        assertEquals(ModEntities.RECRUIT.get(), ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation("nortavex", "recruit")));
        assertEquals(ModItems.CANNON.get(), ForgeRegistries.ITEMS.getValue(new ResourceLocation("nortavex", "cannon")));
        assertNotNull(ModMenus.HIRE_VILLAGER.get());
        assertNotNull(ModSounds.VOICE_HOLD_MY_POSITION.get());
        assertTrue(HostNetwork.channels().contains(ModNetwork.CHANNEL));

        // Only the tab keyed by CreativeModeTabs.f_256797_ is read, and only for the catapult TNT
        // ball.
        List<Item> combatTab = ModLoader.creativeTabContents().get(CreativeModeTabs.f_256797_);
        assertTrue(combatTab.contains(ModItems.CATAPULT_TNT_BALL.get()));
        // The paths sit under worldDir/world, the folder HostTestBase passes to Host.open, so each
        // test's fresh world gets its own config files.
        assertTrue(Files.exists(worldDir.resolve("world/serverconfig/nortavex-server.toml")));
        assertTrue(Files.exists(worldDir.resolve("world/serverconfig/nortavex-unit-matrix.toml")));
    }
}
