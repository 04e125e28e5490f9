package com.nortavex.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.nortavex.HostTestBase;
import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitEntity;
import com.nortavex.entity.RecruitProfession;
import com.nortavex.registry.ModBlockTags;
import com.nortavex.registry.ModEntities;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;

import org.junit.jupiter.api.Test;

import standin.Lang;
import standin.Sounds;
import standin.Tags;
import standin.Textures;

/** Issue 7: the mod's names, sounds, textures and tags come from its resource files. */
class ResourcesTest extends HostTestBase {
    private static <V> List<V> ours(IForgeRegistry<V> registry) {
        return registry.getValues().stream().filter(v -> registry.getKey(v).m_135827_().equals("nortavex")).toList();
    }

    @Test
    void keyMappingsItemsAndEntitiesShowTheirNames() {
        List<KeyMapping> keys = host.minecraft().f_91066_.keyMappings().stream()
                .filter(key -> key.getName().startsWith("key.nortavex.")).toList();
        assertEquals(13, keys.size());
        for (KeyMapping key : keys) {
            assertTrue(Lang.has(key.getName()), key.getName());
            assertEquals("NortaVex", Component.m_237115_(key.getCategory()).getString());
        }
        assertEquals("Group Menu", Component.m_237115_("key.nortavex.group_management").getString());
        List<Item> items = ours(ForgeRegistries.ITEMS);
        assertEquals(11, items.size());
        for (Item item : items) {
            String name = new ItemStack(item).m_41786_().getString();
            assertFalse(name.startsWith("item."), name);
        }
        assertEquals("Catapult TNT Ball", new ItemStack(items.stream()
                .filter(i -> ForgeRegistries.ITEMS.getKey(i).m_135815_().equals("catapult_tnt_ball")).findFirst().orElseThrow())
                .m_41786_().getString());
        for (EntityType<?> type : ours(ForgeRegistries.ENTITY_TYPES)) {
            assertTrue(Lang.has(type.m_20675_()), type.m_20675_());
        }
        assertEquals("Hire Villager", Component.m_237115_("menu.nortavex.hire").getString());
    }

    @Test
    void everySoundEventHasItsEntryAndItsFile() {
        List<SoundEvent> sounds = ours(ForgeRegistries.SOUND_EVENTS);
        assertEquals(33, sounds.size());
        for (SoundEvent sound : sounds) {
            host.level().m_6263_(null, 0.5D, 64.0D, 0.5D, sound, SoundSource.NEUTRAL, 1.0F, 1.0F);
        }
        assertEquals(33, host.level().effects().stream().filter(effect -> effect.startsWith("sound nortavex:voice.")).count());
        assertTrue(Sounds.missing().stream().noneMatch(missing -> missing.contains("nortavex")), String.valueOf(Sounds.missing()));
    }

    @Test
    void everyTextureTheRenderersAskForIsFound() {
        List<Entity> shown = new ArrayList<>();
        for (EntityType<?> type : ours(ForgeRegistries.ENTITY_TYPES)) {
            shown.add(type.m_20615_(host.level()));
        }
        // Every skin: each combat class, each profession, and the faction uniform on top.
        for (RecruitCombatClass combatClass : RecruitCombatClass.values()) {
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
            shown.get(i).m_7678_(-6.5D + (i % 8) * 2.0D, 64.0D, 4.5D + (i / 8) * 2.0D, 180.0F, 0.0F);
            host.level().m_7967_(shown.get(i));
        }
        host.player().m_7678_(0.5D, 64.0D, -2.5D, 0.0F, 15.0F);
        host.tick(2);
        host.minecraft().renderFrame();
        for (Item item : ours(ForgeRegistries.ITEMS)) {
            Textures.itemSprite(ForgeRegistries.ITEMS.getKey(item));
        }
        assertTrue(Textures.missing().stream().noneMatch(missing -> missing.contains("nortavex")), String.valueOf(Textures.missing()));
        Set<String> drawn = host.minecraft().lastFrame().vertexCounts().keySet().stream().map(String::valueOf)
                .filter(renderType -> renderType.contains("nortavex:")).collect(java.util.stream.Collectors.toSet());
        for (String skin : new String[] {"recruit_base", "recruit_uniform", "roles/admiral", "roles/captain", "roles/commander",
                "roles/general", "roles/siege_engineer", "roles/crossbowman", "roles/footman", "roles/archer", "roles/farmer",
                "roles/animal_farmer", "roles/cook", "roles/lumberjack", "roles/miner"}) {
            assertTrue(drawn.stream().anyMatch(type -> type.contains("nortavex:textures/entity/recruit/" + skin + ".png")), skin + " in " + drawn);
        }
    }

    @Test
    void tagsHoldTheirBlocksAndItems() {
        Set<ResourceLocation> minerTargets = Tags.members(ModBlockTags.MINER_TARGETS);
        assertEquals(16, minerTargets.size());
        assertTrue(minerTargets.contains(new ResourceLocation("minecraft", "deepslate_diamond_ore")));
        assertFalse(minerTargets.contains(new ResourceLocation("minecraft", "stone")));
        Map<RecruitProfession, Item> loot = Map.of(
                RecruitProfession.FARMER, Items.f_42405_,
                RecruitProfession.FISHERMAN, Items.f_42526_,
                RecruitProfession.LUMBERJACK, Items.f_41837_,
                RecruitProfession.ANIMAL_FARMER, Items.f_42579_,
                RecruitProfession.MINER, Items.f_42415_);
        RecruitEntity worker = ModEntities.RECRUIT.get().m_20615_(host.level());
        for (Map.Entry<RecruitProfession, Item> entry : loot.entrySet()) {
            worker.setRecruitProfession(entry.getKey());
            for (Item item : loot.values()) {
                assertEquals(item == entry.getValue(), worker.isProfessionLoot(new ItemStack(item)), entry.getKey() + " " + item);
            }
        }
    }
}
