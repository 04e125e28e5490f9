// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.storage.loot.LootParams, only what the mod calls.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

/** The inputs of one loot roll: the level (the stand-in's plain drops need nothing else). */
public class LootParams {
    private final ServerLevel level;

    LootParams(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();

        public Builder(ServerLevel level) {
            this.level = level;
        }

        /** withParameter */
        public <T> Builder m_287286_(LootContextParam<T> param, T value) {
            params.put(param, value);
            return this;
        }

        /** withLuck: the stand-in's drops do not depend on luck. */
        public Builder m_287239_(float luck) {
            return this;
        }

        /** create: checks the set's required parameters are given. */
        public LootParams m_287235_(LootContextParamSet set) {
            for (LootContextParam<?> required : set.getRequired()) {
                if (!params.containsKey(required)) {
                    throw new IllegalArgumentException("These loot params lack " + required.getName() + ", which the set requires");
                }
            }
            return new LootParams(level);
        }
    }
}
