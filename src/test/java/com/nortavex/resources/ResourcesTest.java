/*
 * Checks that the mod's registered content resolves through its resource files. Key mappings,
 * items, entity types and two menu titles must have translations. Every sound event needs an entry
 * in sounds.json, and every file that entry names must exist as an .ogg. Every texture the
 * renderers request for the mod's entities and item sprites must be found. The helper ours narrows
 * each Forge registry to the values these checks cover, and the fixed counts below depend on
 * exactly which values pass its filter.
 */
package com.nortavex.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.nortavex.HostTestBase;
import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.registry.ModEntities;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

import org.junit.jupiter.api.Test;

import standin.Lang;
import standin.Textures;

/** Issue 7: the mod's names, sounds and textures come from its resource files. */
class ResourcesTest extends HostTestBase {
    /**
     * Streams every value of the registry and looks its key up again for each one, keeping those
     * whose m_135827_ part equals "nortavex"; the result comes from toList, so it cannot be
     * modified.
     */
    private static <V> List<V> ours(IForgeRegistry<V> registry) {
        return registry.getValues().stream().filter(v -> registry.getKey(v).m_135827_().equals("nortavex")).toList();
    }

    @Test
    void keyMappingsItemsAndEntitiesShowTheirNames() {
        List<KeyMapping> keys = host.minecraft().f_91066_.keyMappings().stream()
                .filter(key -> key.getName().startsWith("key.nortavex.")).toList();
        // The count pins how many key mappings carry the "key.nortavex." prefix, so adding or
        // removing a binding means changing 13.
        assertEquals(13, keys.size());
        for (KeyMapping key : keys) {
            // The key name is passed as the failure message, so a missing translation reports
            // which binding lacks it.
            assertTrue(Lang.has(key.getName()), key.getName());
            // All bindings must share one category whose translated text is "NortaVex".
            assertEquals("NortaVex", Component.m_237115_(key.getCategory()).getString());
        }
        assertEquals("Group Menu", Component.m_237115_("key.nortavex.group_management").getString());
        List<Item> items = ours(ForgeRegistries.ITEMS);
        assertEquals(11, items.size());
        for (Item item : items) {
            // An item without a translation shows its raw translation key, which begins with
            // "item.", so that prefix marks a missing name.
            String name = new ItemStack(item).m_41786_().getString();
            assertFalse(name.startsWith("item."), name);
        }
        // Finds the item registered under "catapult_tnt_ball" to check one real display name, not
        // just that some translation exists.
        assertEquals("Catapult TNT Ball", new ItemStack(items.stream()
                .filter(i -> ForgeRegistries.ITEMS.getKey(i).m_135815_().equals("catapult_tnt_ball")).findFirst().orElseThrow())
                .m_41786_().getString());
        for (EntityType<?> type : ours(ForgeRegistries.ENTITY_TYPES)) {
            // Entity types are checked against the key returned by m_20675_, which is also the
            // failure message.
            assertTrue(Lang.has(type.m_20675_()), type.m_20675_());
        }
        assertEquals("Hire Villager", Component.m_237115_("menu.nortavex.hire").getString());
    }

    @Test
    void everySoundEventHasItsEntryAndItsFile() throws Exception {
        List<SoundEvent> sounds = ours(ForgeRegistries.SOUND_EVENTS);
        // Exactly 33 sound events must be registered; this matches the count of file references
        // checked at the end.
        assertEquals(33, sounds.size());
        String json;
        // Reads sounds.json from the test classpath as UTF-8 text, so the checks below are plain
        // string searches, not JSON parsing.
        try (InputStream in = getClass().getResourceAsStream("/assets/nortavex/sounds.json")) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (SoundEvent sound : sounds) {
            String event = ForgeRegistries.SOUND_EVENTS.getKey(sound).m_135815_();
            // The search requires the exact form "name": { with one space after the colon, so
            // reformatting sounds.json would fail this test.
            assertTrue(json.contains("\"" + event + "\": {"), event);
        }
        // Captures the path after "nortavex:" inside any quoted string, so "nortavex:a/b" must
        // exist as /assets/nortavex/sounds/a/b.ogg.
        Matcher file = Pattern.compile("\"nortavex:([^\"]+)\"").matcher(json);
        int files = 0;
        for (; file.find(); files++) {
            assertNotNull(getClass().getResource("/assets/nortavex/sounds/" + file.group(1) + ".ogg"), file.group(1));
        }
        // Every quoted "nortavex:" string counts, so an event naming two files, or another such
        // string in the JSON, would move this total away from 33.
        assertEquals(33, files);
    }

    @Test
    void everyTextureTheRenderersAskForIsFound() {
        List<Entity> shown = new ArrayList<>();
        for (EntityType<?> type : ours(ForgeRegistries.ENTITY_TYPES)) {
            // One fresh instance of every mod entity type, created in the host level with
            // m_20615_.
            shown.add(type.m_20615_(host.level()));
        }
        // Every skin: each combat class, each profession, and the faction uniform on top.
        for (RecruitCombatClass combatClass : RecruitCombatClass.values()) {
            // Each combat class goes on a GUARD recruit, so the loop below also yields one recruit
            // per profession for the role skins.
            RecruitEntity recruit = ModEntities.RECRUIT.get().m_20615_(host.level());
            recruit.setRecruitProfession(RecruitProfession.GUARD);
            recruit.adminConfigureSpawnedCombatUnit(combatClass, false, false);
            shown.add(recruit);
        }
        for (RecruitProfession profession : RecruitProfession.values()) {
            RecruitEntity recruit = ModEntities.RECRUIT.get().m_20615_(host.level());
            recruit.setRecruitProfession(profession);
            shown.add(recruit);
        }
        for (int i = 0; i < shown.size(); i++) {
            // Lays the entities out in rows of 8, two blocks apart; for example index 9 gets x =
            // -6.5 + 1 * 2 = -4.5 and z = 4.5 + 1 * 2 = 6.5.
            shown.get(i).m_7678_(-6.5D + (i % 8) * 2.0D, 64.0D, 4.5D + (i / 8) * 2.0D, 180.0F, 0.0F);
            host.level().m_7967_(shown.get(i));
        }
        // Puts the player at z -2.5, in front of the grid that starts at z 4.5, so the rendered
        // frame has the entities in view.
        host.player().m_7678_(0.5D, 64.0D, -2.5D, 0.0F, 15.0F);
        // The ticks run before renderFrame so the frame is drawn after the spawned entities have
        // been ticked.
        host.tick(2);
        host.minecraft().renderFrame();
        for (Item item : ours(ForgeRegistries.ITEMS)) {
            // Requesting each item's sprite is enough for a missing item texture to appear in
            // Textures.missing.
            Textures.itemSprite(ForgeRegistries.ITEMS.getKey(item));
        }
        // Only missing paths containing "nortavex" fail the test, and the message lists every
        // missing path.
        assertTrue(Textures.missing().stream().noneMatch(missing -> missing.contains("nortavex")), String.valueOf(Textures.missing()));
        // Collects the last frame's render types as strings, keeping only those that name a
        // "nortavex:" resource.
        Set<String> drawn = host.minecraft().lastFrame().vertexCounts().keySet().stream().map(String::valueOf)
                .filter(renderType -> renderType.contains("nortavex:")).collect(java.util.stream.Collectors.toSet());
        for (String skin : new String[] {"recruit_base", "recruit_uniform", "roles/admiral", "roles/captain", "roles/commander",
                "roles/general", "roles/siege_engineer", "roles/crossbowman", "roles/footman", "roles/archer", "roles/farmer",
                "roles/animal_farmer", "roles/cook", "roles/lumberjack", "roles/miner"}) {
            // Each listed skin must appear in at least one drawn render type under
            // textures/entity/recruit/.
            assertTrue(drawn.stream().anyMatch(type -> type.contains("nortavex:textures/entity/recruit/" + skin + ".png")), skin + " in " + drawn);
        }
    }
}
