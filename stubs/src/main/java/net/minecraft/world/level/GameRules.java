// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.GameRules, only what the mod calls.
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;

/** The level's boolean game rules (saved with the level). */
public class GameRules {
    public static final Key RULE_MOBGRIEFING = new Key("mobGriefing", true);
    public static final Key RULE_DAYLIGHT = new Key("doDaylightCycle", true);
    /**
     * Only these two boolean rules exist here; the game's other rules, integer ones included, are
     * neither kept nor saved nor loaded.
     */
    private static final Key[] ALL = {RULE_MOBGRIEFING, RULE_DAYLIGHT};

    private final Map<String, Boolean> values = new LinkedHashMap<>();

    public GameRules() {
        for (Key key : ALL) values.put(key.name, key.defaultValue);
    }

    public boolean getBoolean(Key key) {
        return values.getOrDefault(key.name, key.defaultValue);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        for (Map.Entry<String, Boolean> entry : values.entrySet()) tag.m_128359_(entry.getKey(), entry.getValue().toString());
        return tag;
    }

    public void load(CompoundTag tag) {
        for (Key key : ALL) {
            if (tag.m_128441_(key.name)) values.put(key.name, Boolean.parseBoolean(tag.m_128461_(key.name)));
        }
    }

    /** A rule's name and default. */
    public static final class Key {
        private final String name;
        private final boolean defaultValue;

        Key(String name, boolean defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
