/*
 * Gives recruits starter gear by combat class and takes that gear back later. Every stack it
 * creates carries a boolean NBT marker, so removeGrantedLoadout can clear exactly those stacks
 * from storage and six equipment slots while other items stay in place. grantLoadout picks a main
 * weapon, an extra item and armor for each RecruitCombatClass, looks up optional mod items by
 * registry id and skips any that are absent, then calls syncMountedHorseArmor when the recruit
 * rides a Horse. Horse armor uses its own pair of tags, one of which records the class it was
 * granted for. grantHireLoadout runs removal before granting the RECRUIT kit, and a shared set
 * keeps each lookup message to a single log line.
 */
package com.nortavex.util;

import com.mojang.logging.LogUtils;
import com.nortavex.entity.RecruitCombatClass;
import com.nortavex.entity.RecruitEntity;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

public final class RecruitLoadoutHelper {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Boolean marker on every stack built by freeItem; removeGrantedLoadout clears only stacks
     * whose marker reads true.
     */
    private static final String TAG_GRANTED_RANK_ITEM = "VFHGrantedRankItem";
    /**
     * Marks horse armor this helper put on, so syncMountedHorseArmor can tell it from armor placed
     * by other means.
     */
    private static final String TAG_GRANTED_MOUNT_ARMOR = "VFHGrantedMountArmor";
    /**
     * Holds the combat class name at the time the horse armor was granted; a mismatch with the
     * recruit's current class causes replacement.
     */
    private static final String TAG_GRANTED_MOUNT_ARMOR_CLASS = "VFHGrantedMountArmorClass";
    /**
     * Static and shared by all calls; add returns true only the first time a key is seen, so each
     * log line prints once per key even when threads race.
     */
    private static final Set<String> LOGGED_STARTER_REFERENCES = ConcurrentHashMap.newKeySet();

    private RecruitLoadoutHelper() {
    }

    /**
     * Clears earlier granted gear first, so hiring the same recruit twice does not pile up a
     * second set of free items in storage.
     */
    public static void grantHireLoadout(RecruitEntity recruit) {
        if (recruit == null) {
            return;
        }
        removeGrantedLoadout(recruit);

        // A fresh hire always starts with the base recruit kit
        grantLoadout(recruit, RecruitCombatClass.RECRUIT);
    }

    /**
     * Granted items that sit anywhere other than storage and these six slots are not found here.
     */
    public static void removeGrantedLoadout(RecruitEntity recruit) {
        if (recruit == null) {
            return;
        }

        ItemStackHandler storage = recruit.getStorage();
        // Walks every storage slot and replaces a tagged stack with an empty one; untagged stacks,
        // including player-given gear, are kept.
        for (int slot = 0; slot < storage.getSlots(); slot++) {
            ItemStack stack = storage.getStackInSlot(slot);
            if (isGrantedRankItem(stack)) {
                storage.setStackInSlot(slot, ItemStack.f_41583_);
            }
        }

        // Equipped items are checked separately because the storage handler only covers inventory
        // slots.
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD,
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET,
                EquipmentSlot.MAINHAND,
                EquipmentSlot.OFFHAND
        }) {
            // Reads the stack currently held in this slot through m_6844_.
            ItemStack equipped = recruit.m_6844_(slot);
            if (isGrantedRankItem(equipped)) {
                recruit.m_8061_(slot, ItemStack.f_41583_);
            }
        }
    }

    /**
     * Does not remove earlier grants itself: equipped slots are overwritten, but storeExtra adds
     * to storage, so repeated calls without removeGrantedLoadout stack up extras. Optional items
     * that fail to resolve arrive as empty stacks and every equip helper skips them, so a class
     * may end up with only part of its kit.
     */
    public static void grantLoadout(RecruitEntity recruit, RecruitCombatClass combatClass) {
        if (recruit == null || combatClass == null) {
            return;
        }

        switch (combatClass) {
            case RECRUIT -> {
                equipMain(recruit, vanilla(Items.f_42411_));
                storeExtra(recruit, vanilla(Items.f_42425_));
                // The first non-empty candidate goes into the head slot and any later ones go into
                // storage.
                equipThenStoreArmor(recruit, EquipmentSlot.HEAD,
                        unresolved("Fancy Hat"),
                        unresolved("Straw Hat"),
                        unresolved("Tilted Puff and Slash Hat"));
                equipThenStoreArmor(recruit, EquipmentSlot.CHEST,
                        unresolved("Tunic"),
                        unresolved("Celtic Tunic"));
                equipThenStoreArmor(recruit, EquipmentSlot.FEET, unresolved("Tunic Boots"));
            }
            case CROSSBOWMAN -> {
                equipMain(recruit, vanilla(Items.f_42717_));
                // Mod items are looked up by namespace and path; when that mod is not loaded the
                // extra is silently skipped apart from a one-time debug log.
                storeExtra(recruit, optionalId("Stone Battle Hammer", "spartanweaponry", "stone_battle_hammer"));
                equipArmorSet(recruit,
                        optionalId("Wooden Helmet", "immersive_armors", "wooden_helmet"),
                        optionalId("Wooden Chestplate", "immersive_armors", "wooden_chestplate"),
                        optionalId("Wooden Leggings", "immersive_armors", "wooden_leggings"),
                        optionalId("Wooden Boots", "immersive_armors", "wooden_boots"));
            }
            case BOWMAN -> {
                equipMain(recruit, vanilla(Items.f_42411_));
                storeExtra(recruit, optionalId("Stone Dagger", "spartanweaponry", "stone_dagger"));
                equipArmorSet(recruit,
                        optionalId("Wooden Helmet", "immersive_armors", "wooden_helmet"),
                        optionalId("Wooden Chestplate", "immersive_armors", "wooden_chestplate"),
                        optionalId("Wooden Leggings", "immersive_armors", "wooden_leggings"),
                        optionalId("Wooden Boots", "immersive_armors", "wooden_boots"));
            }
            case FOOTMAN -> {
                equipMain(recruit, vanilla(Items.f_42428_));
                // Only placed in the offhand when RecruitWeaponCompat accepts it as a shield;
                // otherwise it ends up in storage.
                equipOffhandIfShield(recruit, optionalId("Stone Tower Shield", "spartanshields", "stone_tower_shield"));
                equipArmorSet(recruit,
                        optionalId("Warrior Helmet", "immersive_armors", "warrior_helmet"),
                        optionalId("Warrior Chestplate", "immersive_armors", "warrior_chestplate"),
                        optionalId("Warrior Leggings", "immersive_armors", "warrior_leggings"),
                        optionalId("Warrior Boots", "immersive_armors", "warrior_boots"));
            }
            case ENGINEER -> {
                equipMain(recruit, optionalId("Iron-Strengthened Heavy Crossbow", "spartanweaponry", "iron_heavy_crossbow"));
                storeExtra(recruit, optionalId("Iron Battle Hammer", "spartanweaponry", "iron_battle_hammer"));
                equipArmorSet(recruit,
                        vanilla(Items.f_42464_),
                        vanilla(Items.f_42465_),
                        vanilla(Items.f_42466_),
                        vanilla(Items.f_42467_));
            }
            case VANGUARD -> {
                equipMain(recruit, vanilla(Items.f_42386_));
                equipOffhandIfShield(recruit, optionalId("Diamond Tower Shield", "spartanshields", "diamond_tower_shield"));
                equipArmorSet(recruit,
                        vanilla(Items.f_42472_),
                        vanilla(Items.f_42473_),
                        vanilla(Items.f_42474_),
                        vanilla(Items.f_42475_));
            }
            case LONGBOWMAN -> {
                equipMain(recruit, optionalId("Diamond-Strengthened Longbow", "spartanweaponry", "diamond_longbow"));
                storeExtra(recruit, optionalId("Diamond Parrying Dagger", "spartanweaponry", "diamond_parrying_dagger"));
                equipArmorSet(recruit,
                        vanilla(Items.f_42464_),
                        vanilla(Items.f_42465_),
                        vanilla(Items.f_42466_),
                        vanilla(Items.f_42467_));
            }
            case LINE_BREAKER_BERSERKER -> {
                equipMain(recruit, optionalId("Diamond Flame-Bladed Sword", "magistuarmory", "diamond_flamebladedsword"));
                equipArmorSet(recruit,
                        vanilla(Items.f_42468_),
                        vanilla(Items.f_42469_),
                        vanilla(Items.f_42470_),
                        vanilla(Items.f_42471_));
            }
            case KNIGHT -> {
                equipMain(recruit, optionalId("Iron Spear", "spartanweaponry", "iron_spear"));
                equipOffhandIfShield(recruit, optionalId("Iron Plated Shield", "spartanshields", "iron_basic_shield"));
                equipArmorSet(recruit,
                        vanilla(Items.f_42468_),
                        vanilla(Items.f_42469_),
                        vanilla(Items.f_42470_),
                        vanilla(Items.f_42471_));
            }
            case HORSE_ARCHER -> {
                equipMain(recruit, vanilla(Items.f_42411_));
                storeExtra(recruit, optionalId("Stone Dagger", "spartanweaponry", "stone_dagger"));
                equipArmorSet(recruit,
                        vanilla(Items.f_42464_),
                        vanilla(Items.f_42465_),
                        vanilla(Items.f_42466_),
                        vanilla(Items.f_42467_));
            }
            case COMMANDER -> {
                equipMain(recruit, optionalId("Diamond Spear", "spartanweaponry", "diamond_spear"));
                equipOffhandIfShield(recruit, optionalId("Diamond Reinforced Shield", "spartanshields", "diamond_basic_shield"));
                storeExtra(recruit, optionalId("Diamond-Strengthened Longbow", "spartanweaponry", "diamond_longbow"));
                equipArmorSet(recruit,
                        vanilla(Items.f_42472_),
                        vanilla(Items.f_42473_),
                        vanilla(Items.f_42474_),
                        vanilla(Items.f_42475_));
            }
            case CAPTAIN -> {
                equipMain(recruit, optionalId("Diamond-Strengthened Heavy Crossbow", "spartanweaponry", "diamond_heavy_crossbow"));
                storeExtra(recruit, optionalId("Diamond Battle Hammer", "spartanweaponry", "diamond_battle_hammer"));
                equipArmorSet(recruit,
                        vanilla(Items.f_42472_),
                        vanilla(Items.f_42473_),
                        vanilla(Items.f_42474_),
                        vanilla(Items.f_42475_));
            }
            case GENERAL -> {
                equipMain(recruit, optionalId("Netherite Spear", "spartanweaponry", "netherite_spear"));
                equipOffhandIfShield(recruit, optionalId("Netherite Strengthened Shield", "spartanshields", "netherite_basic_shield"));
                storeExtra(recruit, optionalId("Netherite-Strengthened Longbow", "spartanweaponry", "netherite_longbow"));
                equipArmorSet(recruit,
                        vanilla(Items.f_42480_),
                        vanilla(Items.f_42481_),
                        vanilla(Items.f_42482_),
                        vanilla(Items.f_42483_));
            }
            case ADMIRAL -> {
                equipMain(recruit, optionalId("Netherite-Strengthened Heavy Crossbow", "spartanweaponry", "netherite_heavy_crossbow"));
                storeExtra(recruit, optionalId("Netherite Battle Hammer", "spartanweaponry", "netherite_battle_hammer"));
                equipArmorSet(recruit,
                        vanilla(Items.f_42480_),
                        vanilla(Items.f_42481_),
                        vanilla(Items.f_42482_),
                        vanilla(Items.f_42483_));
            }
            // Classes without a case get no items, but the horse armor check below still runs.
            default -> {
            }
        }
        // Runs after the switch so the horse armor matches the class the recruit holds now.
        if (recruit.m_20202_() instanceof Horse horse) {
            syncMountedHorseArmor(recruit, horse);
        }
    }

    /**
     * Does nothing for a null recruit or horse, or when m_6084_ on the horse reports false.
     */
    public static void syncMountedHorseArmor(RecruitEntity recruit, Horse horse) {
        if (recruit == null || horse == null || !horse.m_6084_()) {
            return;
        }

        // Index 401 is passed to the horse's slot lookup; if the returned access is the
        // SlotAccess.f_147290_ sentinel there is no slot to write to.
        var armorSlot = horse.m_141942_(401);
        if (armorSlot == SlotAccess.f_147290_) {
            return;
        }

        ItemStack current = armorSlot.m_142196_();
        RecruitCombatClass combatClass = recruit.getRecruitCombatClass();
        // Only four classes map to horse armor; for the others desired is empty and the method
        // returns below, leaving any armor already on the horse.
        ItemStack desired = horseArmorFor(combatClass);
        if (desired.m_41619_()) {
            return;
        }

        // Horse armor that this helper did not grant is left untouched.
        if (!current.m_41619_() && !isGrantedMountArmor(current)) {
            LOGGER.debug("[StarterLoadout][MOUNT-ARMOR-PRESERVE] recruit={} class={} horse={} existing={} reason=manual-or-external-horse-armor",
                    recruit.m_20148_(),
                    combatClass,
                    horse.m_20148_(),
                    ForgeRegistries.ITEMS.getKey(current.m_41720_()));
            return;
        }

        // Skips the write when the granted armor is already the right item and its stored class
        // equals the current one. Example: a KNIGHT armor tag seen by a recruit now COMMANDER
        // fails the name check, so the armor is replaced.
        if (!current.m_41619_() && current.m_41720_() == desired.m_41720_()
                && current.m_41782_()
                && combatClass.name().equals(current.m_41783_().m_128461_(TAG_GRANTED_MOUNT_ARMOR_CLASS))) {
            return;
        }

        // Works on a copy so the stack returned by horseArmorFor is not the one placed on the
        // horse.
        ItemStack equipped = desired.m_41777_();
        equipped.m_41784_().m_128379_(TAG_GRANTED_MOUNT_ARMOR, true);
        equipped.m_41784_().m_128359_(TAG_GRANTED_MOUNT_ARMOR_CLASS, recruit.getRecruitCombatClass().name());
        // The slot's setter returns whether it took the item; a refusal is logged as a warning and
        // the horse keeps what it had.
        if (armorSlot.m_142104_(equipped)) {
            LOGGER.debug("[StarterLoadout][MOUNT-ARMOR-EQUIP] recruit={} class={} horse={} item={} reason={}",
                    recruit.m_20148_(),
                    recruit.getRecruitCombatClass(),
                    horse.m_20148_(),
                    ForgeRegistries.ITEMS.getKey(equipped.m_41720_()),
                    current.m_41619_() ? "empty-horse-armor-slot" : "vfh-rank-armor-upgrade");
        } else {
            LOGGER.warn("[StarterLoadout][MOUNT-ARMOR-REJECTED] recruit={} class={} horse={} item={} reason=horse-slot-rejected-item",
                    recruit.m_20148_(),
                    recruit.getRecruitCombatClass(),
                    horse.m_20148_(),
                    ForgeRegistries.ITEMS.getKey(equipped.m_41720_()));
        }
    }

    /**
     * An empty stack here means "no horse armor for this class", which the caller treats as
     * leave-alone.
     */
    private static ItemStack horseArmorFor(RecruitCombatClass combatClass) {
        if (combatClass == null) {
            return ItemStack.f_41583_;
        }

        return switch (combatClass) {
            case KNIGHT -> optionalId("Chainmail Horse Armor", "magistuarmory", "chainmail_horse_armor");
            case HORSE_ARCHER -> vanilla(Items.f_42654_);
            case COMMANDER -> vanilla(Items.f_42651_);
            case GENERAL -> vanilla(Items.f_42653_);
            default -> ItemStack.f_41583_;
        };
    }

    /**
     * Requires the tag to exist and the boolean to read true; an empty stack or one without NBT
     * counts as not granted.
     */
    private static boolean isGrantedMountArmor(ItemStack stack) {
        return !stack.m_41619_()
                && stack.m_41782_()
                && stack.m_41783_().m_128471_(TAG_GRANTED_MOUNT_ARMOR);
    }

    /**
     * Both null and Items.f_41852_ give an empty stack, so callers only need to test for empty.
     */
    private static ItemStack vanilla(Item item) {
        return item == null || item == Items.f_41852_ ? ItemStack.f_41583_ : freeItem(item);
    }

    /**
     * Builds the id from namespace and path; both a null lookup result and Items.f_41852_ count as
     * missing, and missing ids yield an empty stack.
     */
    private static ItemStack optionalId(String referenceName, String namespace, String path) {
        ResourceLocation id = new ResourceLocation(namespace, path);
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null || item == Items.f_41852_) {
            // Separate "missing:" and "resolved:" prefixes give each id at most one log line for
            // each outcome.
            String logKey = "missing:" + id;
            if (LOGGED_STARTER_REFERENCES.add(logKey)) {
                LOGGER.debug("[StarterLoadout][OPTIONAL-MISSING] reference='{}' registryId={} action=SKIP",
                        referenceName, id);
            }
            return ItemStack.f_41583_;
        }

        String logKey = "resolved:" + id;
        if (LOGGED_STARTER_REFERENCES.add(logKey)) {
            LOGGER.debug("[StarterLoadout][OPTIONAL-RESOLVED] reference='{}' registryId={}",
                    referenceName, id);
        }
        return freeItem(item);
    }

    private static ItemStack unresolved(String referenceName) {
        // Trimming and lower-casing makes "Straw Hat" and " straw hat " share one key; a null name
        // becomes the text "null" through String.valueOf.
        String key = "unresolved:" + String.valueOf(referenceName).trim().toLowerCase(Locale.ROOT);
        if (LOGGED_STARTER_REFERENCES.add(key)) {
            LOGGER.info("[StarterLoadout][REFERENCE-UNRESOLVED] reference='{}' action=SKIP reason=no-verified-registry-id-or-item-tag",
                    referenceName);
        }
        // Always empty, so every caller's empty check skips this entry.
        return ItemStack.f_41583_;
    }

    /**
     * A new single stack of the item, tagged so later removal can find it.
     */
    private static ItemStack freeItem(Item item) {
        return markGranted(new ItemStack(item));
    }

    /**
     * Each of the four pieces is checked alone, so a missing helmet still lets the other three go
     * on.
     */
    private static void equipArmorSet(RecruitEntity recruit, ItemStack head, ItemStack chest, ItemStack legs, ItemStack feet) {
        equipSlot(recruit, EquipmentSlot.HEAD, head);
        equipSlot(recruit, EquipmentSlot.CHEST, chest);
        equipSlot(recruit, EquipmentSlot.LEGS, legs);
        equipSlot(recruit, EquipmentSlot.FEET, feet);
    }

    /**
     * Example: candidates (empty, A, B) put A in the slot and send B to storage; if all are empty
     * the slot is left as it was.
     */
    private static void equipThenStoreArmor(RecruitEntity recruit, EquipmentSlot slot, ItemStack... stacks) {
        boolean equipped = false;
        for (ItemStack stack : stacks) {
            if (stack == null || stack.m_41619_()) {
                continue;
            }
            if (!equipped) {
                // Overwrites whatever the slot held; nothing here saves the previous item.
                recruit.m_8061_(slot, stack);
                equipped = true;
            } else {
                storeExtra(recruit, stack);
            }
        }
    }

    /**
     * Skips null or empty stacks, so an unresolved piece leaves the current item in that slot.
     */
    private static void equipSlot(RecruitEntity recruit, EquipmentSlot slot, ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return;
        }
        recruit.m_8061_(slot, stack);
    }

    /**
     * Same skip rule as equipSlot, fixed to the main hand.
     */
    private static void equipMain(RecruitEntity recruit, ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return;
        }
        recruit.m_8061_(EquipmentSlot.MAINHAND, stack);
    }

    /**
     * An empty or null stack neither changes the offhand nor adds to storage.
     */
    private static void equipOffhandIfShield(RecruitEntity recruit, ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return;
        }
        if (RecruitWeaponCompat.isShield(stack)) {
            recruit.m_8061_(EquipmentSlot.OFFHAND, stack);
        } else {
            storeExtra(recruit, stack);
        }
    }

    /**
     * insertIntoStorage returns what did not fit; a non-empty remainder is copied and passed to
     * m_19983_ instead of being lost.
     */
    private static void storeExtra(RecruitEntity recruit, ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return;
        }
        ItemStack remainder = recruit.insertIntoStorage(stack);
        if (!remainder.m_41619_()) {
            recruit.m_19983_(remainder.m_41777_());
        }
    }

    /**
     * Empty stacks are returned untouched, since m_41784_ would otherwise create a tag on them.
     */
    private static ItemStack markGranted(ItemStack stack) {
        if (!stack.m_41619_()) {
            stack.m_41784_().m_128379_(TAG_GRANTED_RANK_ITEM, true);
        }
        return stack;
    }

    /**
     * Shares its checks with isGrantedMountArmor but reads the rank-item marker, so horse armor
     * tags alone do not make a stack count here.
     */
    private static boolean isGrantedRankItem(ItemStack stack) {
        return !stack.m_41619_()
                && stack.m_41782_()
                && stack.m_41783_().m_128471_(TAG_GRANTED_RANK_ITEM);
    }
}
