// Stand-in for Forge 47: net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent, only what the mod calls.
package net.minecraftforge.fml.event.lifecycle;

public class ParallelDispatchEvent extends net.minecraftforge.eventbus.api.Event {
}
