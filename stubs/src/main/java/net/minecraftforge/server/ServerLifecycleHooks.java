// Stand-in for Forge 47: net.minecraftforge.server.ServerLifecycleHooks, only what the mod calls.
package net.minecraftforge.server;

public class ServerLifecycleHooks {
}
