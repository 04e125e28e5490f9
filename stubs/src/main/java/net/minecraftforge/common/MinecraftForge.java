// Stand-in for Forge 47: net.minecraftforge.common.MinecraftForge, only what the mod calls.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.IEventBus;
import standin.HostEventBus;

public class MinecraftForge {
    /** The game's bus: ticks, entities, players, levels, server lifecycle. */
    public static final IEventBus EVENT_BUS = new HostEventBus("forge");
}
