// Stand-in for Forge 47: net.minecraftforge.client.event.RegisterKeyMappingsEvent, only what the mod calls.
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraftforge.eventbus.api.Event;

/** Mods add their key mappings to the game's options (only registered mappings get input). */
public class RegisterKeyMappingsEvent extends Event {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    public void register(KeyMapping key) {
        options.addKeyMapping(key);
    }
}
